/*
 * Runs one computer-controlled snake on the grid passed in, where each int cell packs direction
 * bits and flags. update() picks a food cell to chase from screen.foodPositions and sets the
 * heading without moving. advance() makes the step: it writes exit and entry bits into the grid,
 * eats food, redraws cells, and either grows or pulls the tail along the exit bits it stored
 * earlier. When the next cell is occupied, dieAt() puts the head back, and shrinkHead() walks it
 * back along the entry bits, one cell per call, until length is spent.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class MazeChaser {

    /**
     * When true, a head stepping past an edge reappears on the opposite edge; when false it is
     * held on the edge cell. Only advance reads it, while the tail and shrinkHead always wrap.
     */
    private boolean         wrap  = true;

    /**
     * Cells indexed [col][row]. The low 4 bits hold the heading the snake left by (1 left, 2
     * right, 4 up, 8 down) and bits 16 to 128 the side it entered from. Higher bits hold flags
     * such as 256 occupied, 512 food and 4096 fed.
     */
    private int[][]         grid;

    /**
     * Head column. Together with row it is package-visible, so other chasers in screen.ghosts can
     * measure their distance to this head.
     */
    int                     col;

    int                     row;

    /**
     * Tail position, moved along each cell's stored exit bits whenever the snake is not growing.
     */
    private int             tailCol;

    private int             tailRow;

    /**
     * Column of the food cell being chased, or -1 when there is none; targetRow follows the same
     * rule.
     */
    private int             targetCol;

    private int             targetRow;

    /**
     * Once set, drawCell uses the eating variant of the head sprite.
     */
    boolean                 hasEaten;

    /**
     * Number of body cells, starting at 1. advance raises it while growing and shrinkHead lowers
     * it.
     */
    private int             length;

    /**
     * Cells still to be added: while this is above zero, each advance leaves the tail in place and
     * adds one to length.
     */
    private int             growth;

    int                     moveDelay;

    /**
     * Cycle length for update: ticks below this value retarget, and the tick that reaches it uses
     * the alternate mask and resets ticks. It drops by one for every 50 cells of length, down to
     * 1.
     */
    int                     aggression;

    int                     moveTimer;

    /**
     * Number of update calls since the last reset, compared against aggression.
     */
    private int             ticks;

    /**
     * Current heading, one of the bits 1, 2, 4 or 8; advance also writes it into the grid as the
     * exit bits of the cell being left.
     */
    private int             direction;

    private int             lastDirection;

    /**
     * Last vertical heading taken (4 or 8), tried first when a horizontal move is blocked;
     * lastHorizontal does the same for 1 or 2.
     */
    private int             lastVertical;

    private int             lastHorizontal;

    private int             tickMode;

    /**
     * Set to 1 at the start, to 2 by dieAt, and to 3 when shrinkHead finds no length left.
     */
    int                     mode  = 1;

    private SnakeScreen     screen;

    private Sprite          sprite;

    /**
     * Heading chosen by the last turn toward the target, or -1 after a new target is picked. While
     * it is set, update turns again only once the head lines up with the target on that axis.
     */
    private int             forcedDirection;

    /**
     * Set by dieAt when the blocked head touches a body cell without the chaser flag 2097152; it
     * adds extra score for the death and for each cell shrinkHead removes.
     */
    private boolean         powered;

    /**
     * Return array shared by every nextCell call, so each result must be read before the next call
     * overwrites it.
     */
    private int[]           cellBuffer = new int[2];

    public MazeChaser(SnakeScreen screen, int[][] grid, int tailCol, int tailRow, int growth) {
        this.grid = grid;
        this.screen = screen;

        // Head and tail start on the same cell, so the body is one cell long.
        this.col = tailCol;
        this.row = tailRow;
        this.tailCol = tailCol;
        this.tailRow = tailRow;

        this.growth = growth;
        length = 1;
        moveDelay = 3;
        sprite = new Sprite();
        moveTimer = 0;
        aggression = 5;
        ticks = 0;
        targetCol = -1;
        targetRow = -1;
        forcedDirection = -1;
        powered = false;
        // Flag the start cell as occupied (256) and with the chaser flag 2097152, the same pair
        // advance sets on each new head cell.
        grid[tailCol][tailRow] |= 256;
        grid[tailCol][tailRow] |= 2097152;
        // pick a random initial direction
        switch (GameCanvas.random(4)) {
        case 0:
            // lastDirection is still 0 here, so each reverse check passes and every case sets a
            // heading.
            if (lastDirection != 0x2) {
                direction = 0x1;
            }
            break;
        case 1:
            if (lastDirection != 0x1) {
                direction = 0x2;
            }
            break;
        case 2:
            if (lastDirection != 0x8) {
                direction = 0x4;
            }
            break;
        case 3:
            if (lastDirection != 0x4) {
                direction = 0x8;
            }
            break;
        default:
            break;
        }
        // Take the first step at once; this writes the start cell's exit bits so the tail can
        // later follow them.
        advance();
    }

    /**
     * Chooses the heading for the next advance without moving. It refreshes the target on most
     * ticks, steers toward it, and if the cell ahead matches the mask it falls back to another
     * heading.
     */
    final void update() {
        ticks++;
        int mask;
        // Example with aggression 5: ticks 1 to 4 retarget using the first mask, and tick 5 skips
        // retargeting, uses the second mask and resets ticks to 0. With aggression 1, every call
        // takes the second branch.
        if (ticks < aggression) {
            mask = 8389888;
            Vector foodPositions = screen.foodPositions;
            int size = foodPositions.size();
            int previousTargetCol = targetCol;
            int previousTargetRow = targetRow;
            // An empty food list clears the target.
            if (size == 0) {
                targetCol = -1;
                targetRow = -1;
            } else {

                // bestDist shrinks only when a cell is accepted, so a nearer but rejected cell
                // doesn't hide a farther acceptable one.
                int bestDist = Integer.MAX_VALUE;

                for (int idx = 0; idx < size; idx++) {
                    int[] cell = (int[])foodPositions.elementAt(idx);

                    int dist;

                    // Plain Manhattan distance, which ignores the edge wrap that movement uses.
                    if ((dist = Math.abs(col - cell[0]) + Math.abs(row - cell[1])) < bestDist) {

                        int cellCol = cell[0];
                        int cellRow = cell[1];

                        // skip cells that the player or another chaser is already close to
                        boolean foundNear = false;

                        int headDist;

                        // Give up this cell when the player's head is within 3 steps of it and
                        // nearer than this chaser.
                        if ((headDist = Math.abs(screen.headCol - cellCol) + Math.abs(screen.headRow - cellRow)) < 4 && headDist < dist) {
                            foundNear = true;
                        } else {
                            Enumeration ghosts = screen.ghosts.elements();

                            while (ghosts.hasMoreElements()) {
                                MazeChaser other;
                                int otherDist;

                                // Same test for every other chaser in screen.ghosts, skipping this
                                // one.
                                if ((other = (MazeChaser)ghosts.nextElement()) != this && (otherDist = Math.abs(other.col - cellCol) + Math.abs(other.row - cellRow)) < 4 && otherDist < dist) {
                                    foundNear = true;
                                    break;
                                }
                            }

                        }

                        if (!foundNear) {
                            // Count the open neighbours of the food cell. This chaser's own head
                            // cell counts as open even if it matches the mask. Each nextCell
                            // result is read before the next call reuses cellBuffer.
                            int freeCount = 4;

                            int[] leftCell = nextCell(0x1, cellCol, cellRow);

                            if ((col != leftCell[0] || row != leftCell[1]) && (grid[leftCell[0]][leftCell[1]] & (mask)) > 0) {
                                freeCount--;
                            }

                            int[] rightCell = nextCell(0x2, cellCol, cellRow);

                            if ((col != rightCell[0] || row != rightCell[1]) && (grid[rightCell[0]][rightCell[1]] & (mask)) > 0) {
                                freeCount--;
                            }

                            int[] upCell = nextCell(0x4, cellCol, cellRow);
                            if ((col != upCell[0] || row != upCell[1]) && (grid[upCell[0]][upCell[1]] & (mask)) > 0) {
                                freeCount--;
                            }

                            int[] downCell = nextCell(0x8, cellCol, cellRow);
                            if ((col != downCell[0] || row != downCell[1]) && (grid[downCell[0]][downCell[1]] & (mask)) > 0) {
                                freeCount--;
                            }

                            // Accept the cell only if at most one neighbour is blocked; a food
                            // cell walled on two sides is skipped. If no cell is accepted, the
                            // target from the previous call stays.
                            if (freeCount > 2) {
                                bestDist = dist;
                                targetCol = cell[0];
                                targetRow = cell[1];
                            }

                        }

                    }

                }

                // A new target drops the forced heading, so steering restarts with a perpendicular
                // turn.
                if ((targetCol != previousTargetCol || targetRow != previousTargetRow) && targetCol != -1) {
                    forcedDirection = -1;
                }

            }

        } else {
            // On the tick that reaches aggression, the previous target is kept and a different
            // mask is used for the blocking checks.
            mask = 10486784;
            ticks = 0;
        }

        // Steer only when a target exists and the head is not already on it.
        if (targetCol != -1 && (targetCol != col || targetRow != row)) {
            if (forcedDirection == -1) {
                // With no forced heading, turn across the current axis: moving left or right tries
                // up or down first. The helpers switch to the other axis when the head is already
                // aligned.
                switch (direction) {
                case 1:
                case 2:
                    turnVertical();
                    break;
                case 4:
                case 8:
                    turnHorizontal();
                    break;
                default:
                    break;
                }
            } else {
                // Keep the forced heading until the head lines up with the target on that axis,
                // then turn onto the other axis. Example: forced right (2) with target column 7;
                // at column 7 the chaser turns up or down toward the target row.
                switch (forcedDirection) {
                case 1:
                case 2:
                    if (targetCol == col) {
                        turnVertical();
                    }
                    break;
                case 4:
                case 8:
                    if (targetRow == row) {
                        turnHorizontal();
                    }
                    break;
                default:
                    break;
                }
            }

        }

        // If the cell ahead is open, the heading stands; lastVertical and lastHorizontal are not
        // updated on this path.
        if (canMove(mask)) {
            return;
        }
        // Blocked: first try the remembered heading on the other axis. For example, blocked going
        // left with lastVertical 4 tries up, otherwise down.
        switch (this.direction) {
        case 1:
        case 2:
            if (this.lastVertical == 4) {
                this.direction = 4;
            } else {
                this.direction = 0x8;
            }
            break;
        case 4:
        case 8:
            if (this.lastHorizontal == 1) {
                this.direction = 1;
            } else {
                this.direction = 2;
            }
            break;
        default:
            break;
        }
        // Then rotate 1→2→4→8→1 from that heading, checking each in turn; after three checks the
        // loop ends on the fourth without testing it. Example starting from 4: it checks 4, 8 and
        // 1, then stops on 2.
        int firstDirection = this.direction;
        int nextDirection = this.direction << 1;
        if (nextDirection > 8) {
            nextDirection = 1;
        }
        while (nextDirection != firstDirection && !canMove(mask)) {
            this.direction = nextDirection;
            nextDirection = this.direction << 1;
            if (nextDirection > 8) {
                nextDirection = 1;
            }
        }
        // Remember the heading that was kept, for the next blocked-case fallback.
        switch (this.direction) {
        case 1:
        case 2:
            this.lastHorizontal = this.direction;
            return;
        case 4:
        case 8:
            this.lastVertical = this.direction;
            break;
        default:
            break;
        }
    }

    /**
     * Heads down (8) or up (4) toward targetRow, or calls turnHorizontal when the rows already
     * match, and records the result as the forced heading. Callers only steer when the head is off
     * the target, so the mutual call with turnHorizontal stops after one hop.
     */
    private final void turnVertical() {
        if (targetRow > row) {
            direction = 8;
            lastVertical = direction;
        } else if (targetRow < row) {
            direction = 4;
            lastVertical = direction;
        } else {
            turnHorizontal();
        }
        forcedDirection = direction;
    }

    /**
     * Column counterpart of turnVertical: 2 moves toward a larger column and 1 toward a smaller
     * one.
     */
    private final void turnHorizontal() {
        if (targetCol > col) {
            direction = 2;
            lastHorizontal = direction;
        } else if (targetCol < col) {
            direction = 1;
            lastHorizontal = direction;
        } else {
            turnVertical();
        }
        forcedDirection = direction;
    }

    /**
     * True when the cell one step ahead in the current heading has none of the mask bits set.
     * Because the cell comes from nextCell, edges wrap.
     */
    private final boolean canMove(int mask) {
        int[] cell = nextCell(direction, col, row);
        if ((grid[cell[0]][cell[1]] & mask) > 0) {
            return false;
        }
        return true;
    }

    // returns the neighbouring cell in the given direction, wrapping at the edges; reuses a shared buffer
    private final int[] nextCell(int dir, int cellCol, int cellRow) {
        switch (dir) {
        case 1:
            if (--cellCol < 0) {
                cellCol = SnakeScreen.cols - 1;
            }
            break;
        case 2:
            cellCol++;
            if (cellCol == SnakeScreen.cols) {
                cellCol = 0;
            }
            break;
        case 4:
            if (--cellRow < 0) {
                cellRow = SnakeScreen.rows - 1;
            }
            break;
        case 8:
            cellRow++;
            if (cellRow == SnakeScreen.rows) {
                cellRow = 0;
            }
            break;
        default:
            break;
        }

        cellBuffer[0] = cellCol;
        cellBuffer[1] = cellRow;
        return cellBuffer;
    }

    /**
     * Moves the head one cell in the current heading and updates grid, food and drawing. The tail
     * step and shrinkHead later read the bits written here.
     */
    final void advance() {
        // Record the exit heading in the cell being left; the tail reads these low bits to know
        // where to move next.
        grid[col][row] |= direction;
        lastDirection = direction;
        int oldCol = col;
        int oldRow = row;

        switch (direction) {
        case 1:
            col--;
            if (col < 0) {
                if (wrap) {
                    col = SnakeScreen.cols - 1;
                } else {
                    col = 0;
                }
            }
            // Entering a cell with bit 256 or 1024 ends the chaser. dieAt puts the head back on
            // the cell it left, whose exit bit is already set.
            if (isBlocked()) {
                dieAt(oldCol, oldRow);
                return;
            }
            // Mark the side the head entered from: moving left sets 32, right sets 16, up sets 128
            // and down sets 64. shrinkHead uses these to step back.
            grid[col][row] |= 32;
            break;
        case 2:
            col++;
            if (col == SnakeScreen.cols) {
                if (wrap) {
                    col = 0;
                } else {
                    col = SnakeScreen.cols - 1;
                }
            }
            if (isBlocked()) {
                dieAt(oldCol, oldRow);
                return;
            }
            grid[col][row] |= 16;
            break;
        case 4:
            row--;
            if (row < 0) {
                if (wrap) {
                    row = SnakeScreen.rows - 1;
                } else {
                    row = 0;
                }
            }
            if (isBlocked()) {
                dieAt(oldCol, oldRow);
                return;
            }
            grid[col][row] |= 128;
            break;
        case 8:
            row++;
            if (row == SnakeScreen.rows) {
                if (wrap) {
                    row = 0;
                } else {
                    row = SnakeScreen.rows - 1;
                }
            }
            if (isBlocked()) {
                dieAt(oldCol, oldRow);
                return;
            }
            grid[col][row] |= 64;
            break;
        default:
            break;
        }

        // Flag the new head cell as occupied and with the chaser flag.
        grid[col][row] |= 256;
        grid[col][row] |= 2097152;
        // Food here: remove it, add one pending growth cell, and set the fed flag 4096 so the body
        // sprite differs at this cell.
        if ((grid[col][row] & 512) > 0) {
            screen.removeFood(col, row);
            growth++;
            hasEaten = true;
            screen.decreaseFoodValue();
            screen.scheduleFood(0, 24);
            grid[col][row] |= 4096;
        }
        // Redraw the old head cell, now a body or tail cell, and then the new head.
        screen.clearCell(oldCol, oldRow);
        drawCell(oldCol, oldRow);
        screen.clearCell(col, row);
        drawCell(col, row);

        // Without pending growth the tail moves one cell, so length stays the same.
        if (growth == 0) {
            // move the tail one cell along the stored direction
            int dir = grid[tailCol][tailRow] & 15;
            // Clear the occupied and chaser flags (2097408 is 256 plus 2097152), the exit bits,
            // entry bits and fed flag, so the cell reads as empty.
            grid[tailCol][tailRow] &= ~(2097408 | 15 | 240 | 4096);
            screen.clearCell(tailCol, tailRow);
            screen.drawCell(tailCol, tailRow, false);
            // Follow the exit heading stored when the head left this cell, wrapping at the edges
            // like nextCell.
            switch (dir) {
            case 1:
                tailCol--;
                if (tailCol < 0) {
                    tailCol = SnakeScreen.cols - 1;
                }
                break;
            case 2:
                tailCol++;
                if (tailCol == SnakeScreen.cols) {
                    tailCol = 0;
                }
                break;
            case 4:
                tailRow--;
                if (tailRow < 0) {
                    tailRow = SnakeScreen.rows - 1;
                }
                break;
            case 8:
                tailRow++;
                if (tailRow == SnakeScreen.rows) {
                    tailRow = 0;
                }
                break;
            default:
                break;
            }
            // Redraw the new tail cell so it gets a tail sprite.
            screen.clearCell(tailCol, tailRow);
            drawCell(tailCol, tailRow);
        } else {
            // Example: with growth 3, the first three advances (the constructor's included) keep
            // the tail still while length goes from 1 to 4.
            length++;
            growth--;
            
            // Each time length reaches a multiple of 50 while aggression is above 1, aggression
            // drops by one, which shortens the cycle in update.
            if(aggression  > 1){
            	if(length % 50 == 0){
            		aggression--;
            	}
            }
        }
    }

    /**
     * Chooses a head, tail or body sprite for a cell by comparing it with the current head and
     * tail, then draws it. Cells outside the board are ignored.
     */
    private final void drawCell(int cellCol, int cellRow) {
        if (cellCol < 0 || cellCol >= SnakeScreen.cols || cellRow < 0 || cellRow >= SnakeScreen.rows) {
            return;
        }
        // The head test comes first, so a one-cell snake whose head and tail coincide is drawn as
        // a head.
        if (cellCol == col && cellRow == row) {
            int frame = screen.headFrame(cellCol, cellRow);
            if (!hasEaten) {
                sprite.setDrawable(screen.enemyHead[frame]);
            } else {
                sprite.setDrawable(screen.enemyEatingHead[frame]);
            }
        } else if (cellCol == tailCol && cellRow == tailRow) {
            int frame = screen.tailFrame(cellCol, cellRow);
            sprite.setDrawable(screen.enemyTail[frame]);
        } else {
            int frame = screen.bodyFrame(cellCol, cellRow);
            // Cells flagged 4096, where food was eaten, use the fed body image.
            if ((grid[cellCol][cellRow] & 4096) > 0) {
                sprite.setDrawable(screen.enemyFedBody[frame]);
            } else {
                sprite.setDrawable(screen.enemyBody[frame]);
            }
        }
        screen.drawSpriteAt(sprite, cellCol, cellRow);
    }

    /**
     * Each call clears the given cell and moves the head back one cell along that cell's entry
     * bits, lowering length. When length is already 0, it only sets mode to 3.
     */
    final void shrinkHead(int cellCol, int cellRow) {
        if (length == 0) {
            mode = 3;
        } else {
            // Entry bits point backwards: entered from the left (16) means the previous cell is
            // one column to the left, and so on, wrapping at the edges.
            switch (grid[cellCol][cellRow] & 240) {
            case 16:
                col--;
                if (col < 0) {
                    col = SnakeScreen.cols - 1;
                }
                break;
            case 32:
                col++;
                if (col >= SnakeScreen.cols) {
                    col = 0;
                }
                break;
            case 64:
                row--;
                if (row < 0) {
                    row = SnakeScreen.rows - 1;
                }
                break;
            case 128:
                row++;
                if (row >= SnakeScreen.rows) {
                    row = 0;
                }
                break;
            default:
                break;
            }

            // Same flag clearing as the tail step in advance, so the freed cell reads as empty.
            grid[cellCol][cellRow] &= ~(2097408 | 15 | 240 | 4096);
            screen.clearCell(cellCol, cellRow);
            screen.drawCell(cellCol, cellRow, false);
            screen.spawnPuff(19, cellCol, cellRow);
            length--;
            // A powered death pays 5 more for each removed cell.
            if (powered) {
                screen.addScore(5);
            }
        }
    }

    /**
     * True when the new head cell carries the occupied bit 256 or the flag 1024.
     */
    private boolean isBlocked() {
        if ((grid[col][row] & 256) > 0 || (grid[col][row] & 1024) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Ends this chaser: sets mode 2, restores the head to the given cell, counts the kill, scores
     * it, and removes the head cell through shrinkHead.
     */
    final void dieAt(int cellCol, int cellRow) {
        mode = 2;
        col = cellCol;
        row = cellRow;
        screen.killedGhosts++;
        // powered is set if any of the four neighbours is occupied (256) but lacks the chaser flag
        // 2097152. Each nextCell result is checked before the next call reuses the buffer.
        int[] leftCell = nextCell(0x1, col, row);
        if ((grid[leftCell[0]][leftCell[1]] & 256) > 0 && (grid[leftCell[0]][leftCell[1]] & 2097152) == 0) {
            powered = true;
        }
        int[] rightCell = nextCell(0x2, col, row);
        if ((grid[rightCell[0]][rightCell[1]] & 256) > 0 && (grid[rightCell[0]][rightCell[1]] & 2097152) == 0) {
            powered = true;
        }
        int[] upCell = nextCell(0x4, col, row);
        if ((grid[upCell[0]][upCell[1]] & 256) > 0 && (grid[upCell[0]][upCell[1]] & 2097152) == 0) {
            powered = true;
        }
        int[] downCell = nextCell(0x8, col, row);
        if ((grid[downCell[0]][downCell[1]] & 256) > 0 && (grid[downCell[0]][downCell[1]] & 2097152) == 0) {
            powered = true;
        }
        if (powered) {
            screen.addScore(50);
            int[] pos = screen.cellToScreen(cellCol, cellRow);
            ImageBitmap bitmap = new ImageBitmap();
            bitmap.color = SnakeScreen.glowColor;
            bitmap.shadowColor = SnakeScreen.glowShadowColor;
            bitmap.setRings(4);
            // The glow is centred on the tile: the cell's pixel position plus half a tile in each
            // direction.
            Sprite glow = new Sprite(pos[0] + SnakeScreen.tileWidth / 2, pos[1] + SnakeScreen.tileHeight / 2, new Drawable(bitmap));
            screen.addChild(glow);
            // The shown total is the 50 scored now plus 5 for each of the length cells shrinkHead
            // will remove, times scoreMultiplier. Example: length 10 and multiplier 2 give (50 +
            // 50) × 2 = 200.
            screen.showPoints(pos[0], pos[1], (50 + length * 5) * screen.scoreMultiplier);
        } else {
            // Without power, the 50 goes through addScoreAt at the head cell.
            screen.addScoreAt(50, col, row);
        }
        // Remove the head cell straight away.
        shrinkHead(col, row);
    }
}
