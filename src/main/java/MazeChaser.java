import java.util.Enumeration;
import java.util.Vector;

public final class MazeChaser {

    private boolean         wrap  = true;

    private int[][]         grid;

    int                     col;

    int                     row;

    private int             startCol;

    private int             startRow;

    private int             targetCol;

    private int             targetRow;

    boolean                 hasEaten;

    private int             steps;

    private int             remaining;

    int                     speed;

    int                     lives;

    int                     pending;

    private int             ticks;

    private int             direction;

    private int             lastDirection;

    private int             lastVertical;

    private int             lastHorizontal;

    private int             tickMode;

    int                     mode  = 1;

    private SnakeScreen     screen;

    private Sprite          sprite;

    private int             forcedDirection;

    private boolean         powered;

    private int[]           cellBuffer = new int[2];

    public MazeChaser(SnakeScreen screen, int[][] grid, int startCol, int startRow, int remaining) {
        this.grid = grid;
        this.screen = screen;

        this.col = startCol;
        this.row = startRow;
        this.startCol = startCol;
        this.startRow = startRow;

        this.remaining = remaining;
        steps = 1;
        speed = 3;
        sprite = new Sprite();
        pending = 0;
        lives = 5;
        ticks = 0;
        targetCol = -1;
        targetRow = -1;
        forcedDirection = -1;
        powered = false;
        grid[startCol][startRow] |= 256;
        grid[startCol][startRow] |= 2097152;
        MazeChaser self = this;
        // pick a random initial direction
        switch (GameCanvas.random(4)) {
        case 0:
            if (self.lastDirection != 0x2) {
                self.direction = 0x1;
            }
            break;
        case 1:
            if (self.lastDirection != 0x1) {
                self.direction = 0x2;
            }
            break;
        case 2:
            if (self.lastDirection != 0x8) {
                self.direction = 0x4;
            }
            break;
        case 3:
            if (self.lastDirection != 0x4) {
                self.direction = 0x8;
            }
            break;
        default:
            break;
        }
        advance();
    }

    final void update() {
        ticks++;
        int mask;
        if (ticks < lives) {
            mask = 8389888;
            MazeChaser self = this;
            Vector vector = screen.foodPositions;
            int size = vector.size();
            int previousTargetCol = self.targetCol;
            int previousTargetRow = self.targetRow;
            if (size == 0) {
                self.targetCol = -1;
                self.targetRow = -1;
            } else {

                int bestDist = Integer.MAX_VALUE;

                for (int idx = 0; idx < size; idx++) {
                    int[] cell = (int[])vector.elementAt(idx);

                    int dist;

                    if ((dist = Math.abs(self.col - cell[0]) + Math.abs(self.row - cell[1])) < bestDist) {

                        int cellCol = cell[0];
                        int cellRow = cell[1];

                        int maxDist = dist;
                        int rowCopy = cellRow;
                        int colCopy = cellCol;

                        MazeChaser self1 = self;

                        // skip cells that the player or another chaser is already close to
                        boolean foundNear = false;

                        int distA;

                        if ((distA = Math.abs(self.screen.headCol - colCopy) + Math.abs(self1.screen.headRow - rowCopy)) < 4 && distA < maxDist) {
                            foundNear = true;
                        } else {
                            Enumeration enumeration = self1.screen.ghosts.elements();

                            while (enumeration.hasMoreElements()) {
                                MazeChaser other;
                                int distB;

                                if ((other = (MazeChaser)enumeration.nextElement()) != self1 && (distB = Math.abs(other.col - colCopy) + Math.abs(other.row - rowCopy)) < 4 && distB < maxDist) {
                                    foundNear = true;
                                    break;
                                }
                            }

                        }

                        if (!foundNear) {
                            int cellCol2 = cell[0];
                            int cellRow2 = cell[1];
                            int col2 = cellCol2;
                            MazeChaser other = self;
                            int freeCount = 4;
                            int mask2 = 8389888;

                            int[] next1 = other.nextCell(0x1, col2, cellRow2);

                            if ((other.col != next1[0] || other.row != next1[1]) && (other.grid[next1[0]][next1[1]] & (mask2)) > 0) {
                                freeCount--;
                            }

                            int[] next2 = other.nextCell(0x2, col2, cellRow2);

                            if ((other.col != next2[0] || other.row != next2[1]) && (other.grid[next2[0]][next2[1]] & (mask2)) > 0) {
                                freeCount--;
                            }

                            int[] next3 = other.nextCell(0x4, col2, cellRow2);
                            if ((other.col != next3[0] || other.row != next3[1]) && (other.grid[next3[0]][next3[1]] & (mask2)) > 0) {
                                freeCount--;
                            }

                            int[] next4 = other.nextCell(0x8, col2, cellRow2);
                            if ((other.col != next4[0] || other.row != next4[1]) && (other.grid[next4[0]][next4[1]] & (mask2)) > 0) {
                                freeCount--;
                            }

                            if (freeCount > 2) {
                                bestDist = dist;
                                self.targetCol = cell[0];
                                self.targetRow = cell[1];
                            }

                        }

                    }

                }

                if ((self.targetCol != previousTargetCol || self.targetRow != previousTargetRow) && self.targetCol != -1) {
                    self.forcedDirection = -1;
                }

            }

        } else {
            mask = 10486784;
            ticks = 0;
        }

        MazeChaser self = this;
        if (targetCol != -1 && (self.targetCol != self.col || self.targetRow != self.row)) {
            if (self.forcedDirection == -1) {
                switch (self.direction) {
                case 1:
                case 2:
                    self.turnVertical();
                    break;
                case 4:
                case 8:
                    self.turnHorizontal();
                    break;
                default:
                    break;
                }
            } else {
                switch (self.forcedDirection) {
                case 1:
                case 2:
                    if (self.targetCol == self.col) {
                        self.turnVertical();
                    }
                    break;
                case 4:
                case 8:
                    if (self.targetRow == self.row) {
                        self.turnHorizontal();
                    }
                    break;
                default:
                    break;
                }
            }

        }

        if (canMove(mask)) {
            return;
        }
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
        int bitmask = this.direction;
        int direction = this.direction << 1;
        if (direction > 8) {
            direction = 1;
        }
        while (direction != bitmask && !canMove(mask)) {
            this.direction = direction;
            direction = this.direction << 1;
            if (direction > 8) {
                direction = 1;
            }
        }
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

    private final boolean canMove(int mask) {
        int[] cell = nextCell(direction, col, row);
        int flags;
        if (((flags = grid[cell[0]][cell[1]]) & mask) > 0) {
            return false;
        }
        return true;
    }

    // returns the neighbouring cell in the given direction, wrapping at the edges; reuses a shared buffer
    private final int[] nextCell(int dir, int c, int r) {
        switch (dir) {
        case 1:
            if (--c < 0) {
                c = SnakeScreen.cols - 1;
            }
            break;
        case 2:
            c++;
            if (c == SnakeScreen.cols) {
                c = 0;
            }
            break;
        case 4:
            if (--r < 0) {
                r = SnakeScreen.rows - 1;
            }
            break;
        case 8:
            r++;
            if (r == SnakeScreen.rows) {
                r = 0;
            }
            break;
        default:
            break;
        }

        cellBuffer[0] = c;
        cellBuffer[1] = r;
        return cellBuffer;
    }

    final void advance() {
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
            if (isBlocked()) {
                eatAt(oldCol, oldRow);
                return;
            }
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
                eatAt(oldCol, oldRow);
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
                eatAt(oldCol, oldRow);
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
                eatAt(oldCol, oldRow);
                return;
            }
            grid[col][row] |= 64;
            break;
        default:
            break;
        }

        grid[col][row] |= 256;
        grid[col][row] |= 2097152;
        if ((grid[col][row] & 512) > 0) {
            screen.removeFood(col, row);
            remaining++;
            hasEaten = true;
            screen.decreaseFoodValue();
            screen.scheduleFood(0, 24);
            grid[col][row] |= 4096;
        }
        screen.clearCell(oldCol, oldRow);
        drawCell(oldCol, oldRow);
        screen.clearCell(col, row);
        drawCell(col, row);

        if (remaining == 0) {
            // move the tail one cell along the stored direction
            MazeChaser self = this;
            int dir = self.grid[self.startCol][self.startRow] & 15;
            self.grid[self.startCol][self.startRow] &= ~(2097408 | 15 | 240 | 4096);
            self.screen.clearCell(self.startCol, self.startRow);
            self.screen.drawCell(self.startCol, self.startRow, false);
            switch (dir) {
            case 1:
                self.startCol--;
                if (self.startCol < 0) {
                    self.startCol = SnakeScreen.cols - 1;
                }
                break;
            case 2:
                self.startCol++;
                if (self.startCol == SnakeScreen.cols) {
                    self.startCol = 0;
                }
                break;
            case 4:
                self.startRow--;
                if (self.startRow < 0) {
                    self.startRow = SnakeScreen.rows - 1;
                }
                break;
            case 8:
                self.startRow++;
                if (self.startRow == SnakeScreen.rows) {
                    self.startRow = 0;
                }
                break;
            default:
                break;
            }
            self.screen.clearCell(self.startCol, self.startRow);
            self.drawCell(self.startCol, self.startRow);
        } else {
            steps++;
            remaining--;
            
            if(lives  > 1){
            	if(steps % 50 == 0){
            		lives--;
            	}
            }
        }
    }

    private final void drawCell(int c, int r) {
        if (c < 0 || c >= SnakeScreen.cols || r < 0 || r >= SnakeScreen.rows) {
            return;
        }
        if (c == col && r == row) {
            int idx = screen.headFrame(c, r);
            if (!hasEaten) {
                sprite.setDrawable(screen.enemyHead[idx]);
            } else {
                sprite.setDrawable(screen.enemyEatingHead[idx]);
            }
        } else if (c == startCol && r == startRow) {
            int idx = screen.tailFrame(c, r);
            sprite.setDrawable(screen.enemyTail[idx]);
        } else {
            int cellType = screen.bodyFrame(c, r);
            if ((grid[c][r] & 4096) > 0) {
                sprite.setDrawable(screen.enemyFedBody[cellType]);
            } else {
                sprite.setDrawable(screen.enemyBody[cellType]);
            }
        }
        screen.drawSpriteAt(sprite, c, r);
    }

    final void enterCell(int c, int r) {
        if (steps == 0) {
            mode = 3;
        } else {
            switch (grid[c][r] & 240) {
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

            grid[c][r] &= ~(2097408 | 15 | 240 | 4096);
            screen.clearCell(c, r);
            screen.drawCell(c, r, false);
            screen.spawnPuff(19, c, r);
            steps--;
            if (powered) {
                screen.addScore(5);
            }
        }
    }

    private boolean isBlocked() {
        if ((grid[col][row] & 256) > 0 || (grid[col][row] & 1024) > 0) {
            return true;
        }
        return false;
    }

    final void eatAt(int c, int r) {
        mode = 2;
        col = c;
        row = r;
        screen.releasedGhosts++;
        int[] cell = nextCell(0x1, col, row);
        if ((grid[cell[0]][cell[1]] & 256) > 0 && (grid[cell[0]][cell[1]] & 2097152) == 0) {
            powered = true;
        }
        int[] cell1 = nextCell(0x2, col, row);
        if ((grid[cell1[0]][cell1[1]] & 256) > 0 && (grid[cell1[0]][cell1[1]] & 2097152) == 0) {
            powered = true;
        }
        int[] cell2 = nextCell(0x4, col, row);
        if ((grid[cell2[0]][cell2[1]] & 256) > 0 && (grid[cell2[0]][cell2[1]] & 2097152) == 0) {
            powered = true;
        }
        int[] cell3 = nextCell(0x8, col, row);
        if ((grid[cell3[0]][cell3[1]] & 256) > 0 && (grid[cell3[0]][cell3[1]] & 2097152) == 0) {
            powered = true;
        }
        if (powered) {
            screen.addScore(50);
            int[] pos = screen.cellToScreen(c, r);
            ImageBitmap bitmap = new ImageBitmap();
            bitmap.color = SnakeScreen.glowColor;
            bitmap.shadowColor = SnakeScreen.glowShadowColor;
            bitmap.setRings(4);
            Sprite sprite = new Sprite(pos[0] + SnakeScreen.tileWidth / 2, pos[1] + SnakeScreen.tileHeight / 2, new Drawable(bitmap));
            screen.addChild(sprite);
            screen.showPoints(pos[0], pos[1], (50 + steps * 5) * screen.scoreMultiplier);
        } else {
            screen.addScoreAt(50, col, row);
        }
        enterCell(col, row);
    }
}
