/*
 * Steers an enemy snake on each tick before the inherited move runs. It picks a food cell as a
 * target, turns along an L-shaped path toward it and detours around blocked cells on the shared
 * grid. On two of every three calls it picks a new target and tests cells with one mask; on the
 * third it keeps the old target and tests with a different mask. While the head is above or below
 * the board it only steers 4 or 8, and once it is far enough off the board it releases itself and
 * leaves the screen's enemy list. Directions are bit values: 1 and 2 step x down and up, 4 and 8
 * step y down and up, with wrap-around.
 */
import java.util.Enumeration;

public final class EnemySnake extends Snake {
	
	private InfiniteSnakeScreen screen;
	
	/**
	 * Two-element result of nextCell, overwritten by every call, so a result must be read before
	 * nextCell is called again.
	 */
	private int[] cellBuffer;

	/**
	 * Cell flags from the screen, indexed [x][y] and tested against a bit mask.
	 */
	private int[][] grid;
	
	/**
	 * Direction set by the last turnVertical or turnHorizontal call, or -1 after a new target is
	 * picked, which forces a fresh perpendicular turn.
	 */
	private int lastDirection;

	/**
	 * Last vertical direction taken (4 or 8); picks the side when a horizontal move is blocked.
	 */
	private int lastVertical;

	/**
	 * Last horizontal direction taken (1 or 2); picks the side when a vertical move is blocked.
	 */
	private int lastHorizontal;

	/**
	 * Current food target, or -1,-1 when there is no food; it keeps its old value when food exists
	 * but no candidate qualifies.
	 */
	private int targetX;

	private int targetY;

	/**
	 * Counts move calls and is reset to 0 on reaching thinkInterval (3), so calls 1 and 2 of each
	 * cycle pick a target and call 3 does not.
	 */
	private int thinkCounter;

	private int thinkInterval;

	public EnemySnake(final InfiniteSnakeScreen game, int speed, final Drawable[] heads, final Drawable[] fences, final Drawable[] tails, final Drawable[] body, final Drawable[] fedBody, final Drawable puff) {
		super(game, 24, heads, fences, tails, body, fedBody, puff);
		cellBuffer = new int[2];
		this.screen = game;
		this.grid = game.grid;
		nextDir = 8;
		thinkInterval = 3;
		setSpeed(speed);
	}

	final void move() {
		// Off-board heads skip all steering and keep direction 4 above the board or 8 below it
		// until the removal check at the end of move.
		if (headY < 0) {
			nextDir = 4;
		} else if (headY >= SnakeGame.boardRows) {
			nextDir = 8;
		} else {
			thinkCounter++;
			
			int blockedMask;
			
			if (thinkCounter != thinkInterval) {
				blockedMask = 8389888;
				
				int size = screen.foodCells.size();
				int oldTargetX = targetX;
				int oldTargetY = targetY;

				if (size == 0) {
					targetX = -1;
					targetY = -1;
				} else {
					// minCost drops only when a candidate is accepted, so a rejected nearer food
					// does not block a farther one; on equal distances the earlier food wins.
					int minCost = Integer.MAX_VALUE;

					for (int k = 0; k < size; k++) {
						int[] candidate = (int[]) screen.foodCells.elementAt(k);
						// Manhattan distance with no wrap-around: head (5,5) and food (7,4) give
						// 3.
						int dist = Math.abs(headX - candidate[0]) + Math.abs(headY - candidate[1]);
						if (dist < minCost) {
							// Skip food that the player or another enemy is near and closer to
							boolean contested = false;
							int cx = candidate[0];
							int cy = candidate[1];
							int playerDist = Math.abs(screen.getHeadX() - cx) + Math.abs(screen.getHeadY() - cy);
							// Example: our distance is 3 and the player's head is 2 from the food;
							// 2 < 4 and 2 < 3, so the food is skipped.
							if (playerDist < 4 && playerDist < dist) {
								contested = true;
							} else {
								Enumeration en = screen.enemies.elements();
								while (en.hasMoreElements()) {
									// Every element of enemies is cast to EnemySnake, and this
									// snake is skipped.
									Snake other = (EnemySnake) en.nextElement();
									if (other == this) {
										continue;
									}
									int otherDist = Math.abs(other.headX - cx) + Math.abs(other.headY - cy);
									if (otherDist < 4 && otherDist < dist) {
										contested = true;
										break;
									}
								}
							}

							if (!contested) {
								// Check safety: count open neighbors at food position
								int openCount = 4;
								int[] neighbor;
								// neighbor aliases cellBuffer, so each nextCell call replaces it;
								// only the left neighbour is range-checked, and since nextCell
								// wraps x this mostly tests the food's row.
								if ((neighbor = nextCell(1, candidate[0], candidate[1]))[0] >= 0 && neighbor[0] < SnakeGame.boardCols
										&& neighbor[1] >= 0 && neighbor[1] < SnakeGame.boardRows) {
									if ((headX != neighbor[0] || headY != neighbor[1]) && ((grid[neighbor[0]][neighbor[1]] & blockedMask) > 0)) {
										--openCount;
									}
									if ((headX != (neighbor = nextCell(2, candidate[0], candidate[1]))[0] || headY != neighbor[1])
											&& ((grid[neighbor[0]][neighbor[1]] & blockedMask) > 0)) {
										--openCount;
									}
									if ((headX != (neighbor = nextCell(4, candidate[0], candidate[1]))[0] || headY != neighbor[1])
											&& ((grid[neighbor[0]][neighbor[1]] & blockedMask) > 0)) {
										--openCount;
									}
									if ((headX != (neighbor = nextCell(8, candidate[0], candidate[1]))[0] || headY != neighbor[1])
											&& ((grid[neighbor[0]][neighbor[1]] & blockedMask) > 0)) {
										--openCount;
									}
								} else {
									System.out.println("Enemy snake beyond grid...");
									// Food off the board counts as having three open neighbours,
									// which passes the openCount > 2 test.
									openCount = 3;
								}

								if (openCount > 2) {
									minCost = dist;
									targetX = candidate[0];
									targetY = candidate[1];
								}
							}
						}
					}

					// A changed, real target resets lastDirection, so the steering below starts
					// with a perpendicular turn.
					if (((targetX != oldTargetX) || (targetY != oldTargetY)) && (targetX != -1)) {
						lastDirection = -1;
					}
				}
			} else {
				blockedMask = 10486784;
				thinkCounter = 0;
			}

			// On the top row heading 4, switch to a horizontal direction: 1 when random(2) returns
			// 0, otherwise 2.
			if ((headY == 0) && (nextDir == 4)) {
				if (GameCanvas.random(2) == 0) {
					nextDir = 1;
				} else {
					nextDir = 2;
				}
			}

			if ((targetX != -1)
					&& (targetX != headX || targetY != headY)) {
				// Fresh target: turn perpendicular to the heading. Example: head (2,2), target
				// (5,6), heading 8; turnHorizontal picks 2, and once x is 5 the case-2 branch
				// calls turnVertical, giving 8.
				if (lastDirection == -1) {
					switch (nextDir) {
						case 1:
						case 2: {
							turnVertical();
							break;
						}
						case 4:
						case 8: {
							turnHorizontal();
							break;
						}
					}
				} else {
					switch (lastDirection) {
						case 1:
						case 2:
							if (targetX == headX)
								turnVertical();
							break;
						case 4:
						case 8:
							if (targetY == headY)
								turnHorizontal();
							break;
					}
				}
			}

			// When the next cell is blocked, try the perpendicular direction on the side last
			// taken, then the next ones in the cycle 1, 2, 4, 8.
			if (!canMoveTo(blockedMask)) {
				switch (nextDir) {
					case 1:
					case 2:
						if (lastVertical == 4) {
							nextDir = 4;
						} else {
							nextDir = 8;
						}
						break;
					case 4:
					case 8:
						if (lastHorizontal == 1) {
							nextDir = 1;
						} else {
							nextDir = 2;
						}
						break;
				}

				int entry = nextDir;
				int dir = nextDir << 1;
				if (dir > 8) {
					dir = 1;
				}

				// canMoveTo tests nextDir, which trails dir by one step. From entry 4 it tests 4,
				// 8 and 1; if all three are blocked the loop ends with nextDir 2, which is never
				// tested.
				while (dir != entry && !canMoveTo(blockedMask)) {
					nextDir = dir;

					if ((dir = dir << 1) > 8) {
						dir = 1;
					}
				}
				
				// Remember the detour direction so later detours keep to the same side.
				switch (nextDir) {
					case 1:
					case 2: {
						lastHorizontal = nextDir;
						break;
					}
					case 4:
					case 8: {
						lastVertical = nextDir;
						break;
					}
				}

			}
		}

		super.move();

		// Removal waits until the head is more than length plus two rows past the board; release
		// runs before removeEnemy.
		if (headY > SnakeGame.boardRows + length + 2
				|| (headY < 0 - (length + 2))) {

			release();
			screen.removeEnemy(this);
		}
	} // Enemy Snake AI

	/**
	 * Heads toward targetY and defers to turnHorizontal on the same row; the mutual recursion ends
	 * because move only steers while the head differs from the target.
	 */
	private final void turnVertical() {
		if (targetY > headY) {
			nextDir = 8;
			lastVertical = nextDir;
		} else if (targetY < headY) {
			nextDir = 4;
			lastVertical = nextDir;
		} else {
			turnHorizontal();
		}

		lastDirection = nextDir;
	}

	private final void turnHorizontal() {
		if (targetX > headX) {
			nextDir = 2;
			lastHorizontal = nextDir;
		} else if (targetX < headX) {
			nextDir = 1;
			lastHorizontal = nextDir;
		} else {
			turnVertical();
		}

		lastDirection = nextDir;
	}

	/**
	 * The grid indexes stay in range only while the head is on the board, which move ensures
	 * before calling this; nextCell wraps the step.
	 */
	private final boolean canMoveTo(int blockedMask) {
		int[] cell = nextCell(nextDir, headX, headY);
		return ((grid[cell[0]][cell[1]] & blockedMask) <= 0);
	}
	
	/**
	 * Returns the cell one step from (x,y), wrapping at board edges; any other direction returns
	 * (x,y) unchanged, in the shared cellBuffer.
	 */
	private final int[] nextCell(int direction, int x, int y) {
		switch (direction) {
			case 1: {
				if (--x < 0) {
					x = SnakeGame.boardCols - 1;
				}
				break;
			}
			case 2: {
				if (++x == SnakeGame.boardCols)
				x = 0;
			
				break;
			}
			case 4: {
				if (--y < 0) {
					y = SnakeGame.boardRows - 1;
				}
				break;
			}
			case 8: {
				if (++y == SnakeGame.boardRows)
					y = 0;
					
				break;
			}
		}

		cellBuffer[0] = x;
		cellBuffer[1] = y;
		
		return  cellBuffer;
	}
}
