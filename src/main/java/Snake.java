/*
 * Models one snake on the shared SnakeGame grid, which advances a fixed number of ticks per move
 * and then dies by retracting toward its tail. Each move ORs flag bits into board.grid: the low
 * nibble is the exit direction, the high nibble is the entry side, 0x100 marks an occupied cell
 * and 0x1000 marks a cell where something was eaten. Each move is also pushed into the circular
 * history buffer. The tail replays history entries to follow the head, and while dying the head
 * walks those same entries backwards. step() drives everything, handleKey() only sets the next
 * direction, and the board is called back on eating, crashing and final death.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * One snake, painted cell by cell onto the board through paintCell rather than drawn as a single
 * sprite.
 */
public class Snake extends Sprite {

    /**
     * When set, an occupied-cell collision first checks the board's enemies for a head-to-head hit
     * (see checkCollision).
     */
    public boolean multiplayer = false;

    /**
     * A single sprite reused for every cell: paintCell swaps its drawable and draws it at the
     * cell, so no per-cell sprites are kept.
     */
    private Sprite cellSprite;
    private Sprite headSprite;
    private Sprite tailSprite;

    private SnakeGame board;

    /**
     * size is the history capacity, which bounds how long the snake can grow. Element 0 of the
     * head, tail and body arrays is read here, so those arrays must be non-empty.
     */
    public Snake(SnakeGame board, int size, Drawable[] headSprites,
        Drawable[] fenceSprites, Drawable[] tailSprites,
        Drawable[] bodySprites, Drawable[] fedBodySprites, Drawable corpseSprite) {

        this.board = board;
        historySize = size;
        this.headSprites = headSprites;
        this.tailSprites = tailSprites;
        this.bodySprites = bodySprites;
        this.fedBodySprites = fedBodySprites;
        this.fenceSprites = fenceSprites;
        this.corpseSprite = corpseSprite;

        cellSprite = new Sprite(bodySprites[0]);
        headSprite = new Sprite(headSprites[0]);
        tailSprite = new Sprite(tailSprites[0]);

        state = S_ALIVE;

        history = new byte[size];

        // Both indices start at the last slot. move() decrements historyIndex before writing, so
        // the first move lands at size-2 and slot size-1 stays zero.
        historyIndex = size-1;
        tailIndex = size-1;
    }


    /**
     * Cell coordinates, which may lie outside the board when wrapping is off.
     */
    int headX, headY;
    int tailX, tailY;
    private boolean headVisible;
    private boolean wrapX, wrapY;
    private int speed; /* cycles per move */
    /*
     * Direction bits: 1 = x-1, 2 = x+1, 4 = y-1, 8 = y+1 (low nibble).
     * The high nibble of a cell (0x10..0x80) marks the side the snake entered from.
     */
    int nextDir;
    /**
     * Direction of the last completed move, used by handleKey to refuse a reversal; -1 after
     * reset().
     */
    private int lastDir;
    /**
     * Moves still owed during which the tail stays put so the snake lengthens by one cell each.
     */
    private int pendingGrowth;
    private Drawable[] headSprites;
    private Drawable[] bodySprites;
    private Drawable[] fedBodySprites;
    private Drawable[] tailSprites;
    private Drawable[] fenceSprites;
    private Drawable corpseSprite;
    /**
     * Counts step() calls since the last move; setHead, setTail, setSpeed and move reset it.
     */
    private int ticks;
    private int state;
    int score;
    int length;


    public final void setHead(int x, int y) {
        headX = x;
        headY = y;
        ticks = 0;
    }

    public final void setTail(int x, int y) {
        tailX = x;
        tailY = y;
        ticks = 0;
    }

    public final void setHeadVisible(boolean shown) {
        headVisible = shown;
    }

    public final void setWrapX(boolean wrap) {
        wrapX = wrap;
    }

    public final void setWrapY(boolean wrap) {
        wrapY = wrap;
    }

    /**
     * Score always rises by amount, even when growth is refused.
     */
    public final void grow(int amount) {
        score += amount;
        // At historySize - 2 no more growth is queued; for example, with size 50 and length 48,
        // grow(3) adds only score.
        if (length == historySize - 2) {
            return;
        }

        pendingGrowth += amount;
    }

    public final void setSpeed(int newSpeed) {
        speed = newSpeed;
        ticks = 0;
    }

    public final int getSpeed() {
        return speed;
    }

    /**
     * -1 matches none of handleKey's reversal checks, so any key is accepted after a reset.
     */
    public final void reset() {
        lastDir = nextDir = -1;
    }

    /**
     * Returns false only once the snake is fully dead; alive and dying snakes return true.
     */
    public final boolean step() {
        if (state == S_ALIVE) {
            switch (board.getState()) {
            case 512:
                // In board state 512 the snake steers itself clockwise around the rectangle's
                // corners: right along the top row, down the right column, left along the bottom,
                // and up the left column. It then falls through to the move logic.
                if ((headX == SnakeGame.centerMinCol) && (headY == SnakeGame.demoTopRow))
                    nextDir = 2;

                else if ((headX == SnakeGame.centerMaxCol) && (headY == SnakeGame.demoTopRow))
                    nextDir = 8;

                else if ((headX == SnakeGame.centerMinCol) && (headY == SnakeGame.demoBottomRow))
                    nextDir = 4;

                else if ((headX == SnakeGame.centerMaxCol) && (headY == SnakeGame.demoBottomRow))
                    nextDir = 1;

            // Only in states 512, 513 and 518 does an alive snake advance; in any other state it
            // just returns true.
            case 513:
            case 518:
                break;
            default:
                return true;
            }
            ticks++;
            // A speed of 3 moves the snake on every third call.
            if (ticks == speed) {
                ticks = 0;
                move();
            }
        } else if (state == S_IN_DYING) {
            // Dying retracts the head one cell per step, and the cell it stood on before
            // retracting is the one cleared below.
            int x = headX;
            int y = headY;
            // Once the retracting head reaches the tail, the snake is dead, and later steps return
            // false.
            if ((headX == tailX) && (headY == tailY)) {
                state = S_IN_DEAD; /* dead for good */
                board.onSnakeDead(this);
                tailSprite.release();
            }

            if (state != S_IN_DEAD) {
                // The high nibble records the side the head entered from, so moving toward that
                // side retraces the path; 16 (entered from x-1) gives headX--. An entry with no
                // high nibble, such as the one written just before a crash, leaves the head where
                // it is.
                switch (history[historyIndex] & 0xf0) {
                case 16:
                    headX--;
                    if (headX < 0) {
                        if (wrapX) {
                            headX = SnakeGame.boardCols-1;
                        }
                    }
                    break;
                case 32:
                    headX++;
                    if (headX >= SnakeGame.boardCols) {
                        if (wrapX) {
                            headX = 0;
                        }
                    }
                    break;
                case 128:
                    headY++;
                    if (headY >= SnakeGame.boardRows) {
                        if (wrapY) {
                            headY = 0;
                        }
                    }
                    break;
                case 64:
                    headY--;
                    if (headY < 0) {
                        if (wrapY) {
                            headY = SnakeGame.boardRows-1;
                        }
                    }
                    break;
                }
            }

            /* draw blank cells */
            if (SnakeGame.inBounds(x, y)) {
                // Zeroing the grid cell drops every flag, including occupancy, so other snakes can
                // enter it.
                board.grid[x][y] = 0;
                board.clearCell(x, y);

                int coord[] = board.cellToPixel(x,y);
                // Each cleared cell gets its own one-shot copy of the corpse animation, positioned
                // at that cell's pixel coordinates and reporting to the board.
                Drawable corpse = corpseSprite.copy();
                corpse.setLoopCount(1);
                corpse.setFrameDelay(2);
                Sprite puff = new Sprite(corpse);
                puff.setLeft(coord[0]);
                puff.setTop(coord[1]);
                puff.properties[2] = 513;
                puff.listener = board;
                this.board.addChild(puff);
            }

            length--;
            // Moving forward through the ring walks toward older entries, which is the reverse of
            // move(), and wraps at the end of the array.
            historyIndex++;
            if (historyIndex == history.length) {
                historyIndex = 0;
            }
        } else {
            return false;
        }

        return true;
    }


    /**
     * Circular buffer of moves, each byte holding the exit direction in the low nibble and the
     * entry bit in the high nibble. The newest entry is at historyIndex and the oldest unconsumed
     * one is at tailIndex.
     */
    private byte[] history;
    private int historyIndex, tailIndex, historySize;

    /**
     * Shared by all snakes and starts true. While it is true, a head-to-head hit crashes only the
     * other snake.
     */
    private static boolean collisionPass = true;

    static final int S_ALIVE = 1;
    static final int S_IN_DYING = 2;
    static final int S_IN_DEAD = 3;

    /* key is a game action: 1 up, 2 left, 5 right, 6 down */
    public final void handleKey(int gameAction) {
        // Keys only set nextDir, and move() applies it on the next move.
        switch (gameAction) {
        case 1:
            // Turning into the opposite of the last move is ignored; for example, up is refused
            // while lastDir is 8 (moving down).
            if (lastDir != 8) {
                nextDir = 4;
            }
            break;
        case 2:
            if (lastDir != 2) {
                nextDir = 1;
            }
            break;
        case 5:
            if (lastDir != 1) {
                nextDir = 2;
            }
            break;
        case 6:
            if (lastDir != 4) {
                nextDir = 8;
            }
            break;
        }
    }

    /**
     * Cells off the board are silently skipped, so callers may pass wrapped-out or out-of-range
     * coordinates.
     */
    private void paintCell(int x,int y) {
        if (x < 0 || x >= SnakeGame.boardCols)
            return;
        if (y < 0 || y >= SnakeGame.boardRows)
            return;
        int frame=0;
        // Picks a body frame from exit and entry together: straight horizontal is 1, straight
        // vertical is 0, and corners are 2 to 5. A cell with no exit bit keeps frame 0.
        switch (board.grid[x][y] & 0xf) {
            case 1:
                switch (board.grid[x][y]&0xf0) {
                    case 32: frame = 1; break;
                    case 64: frame = 4; break;
                    case 128: frame = 3; break;
                    default:
                }
                break;
            case 2:
                switch (board.grid[x][y] & 0xf0) {
                    case 16: frame = 1; break;
                    case 64: frame = 5; break;
                    case 128: frame = 2; break;
                    default:
                }
                break;
            case 4:
                switch (board.grid[x][y] & 0xf0) {
                    case 16: frame = 4; break;
                    case 32: frame = 5; break;
                    case 128: frame = 0; break;
                    default:
                }
                break;
            case 8:
                switch (board.grid[x][y] & 0xf0) {
                    case 16: frame = 3; break;
                    case 32: frame = 2; break;
                    case 64: frame = 0; break;
                    default:
                }
                break;
        }
        // The head frame depends only on the entry side, and an unknown side falls back to frame
        // 2.
        if (headVisible && (x == headX) && (y == headY)) {
            switch (board.grid[headX][headY] & 0xf0) {
                case 16: frame = 0; break;
                case 32: frame = 1; break;
                case 64: frame = 3; break;
                case 128: frame = 2; break;
                default: frame = 2; break;
            }
            cellSprite.setDrawable(headSprites[frame]);
        } else {
            // Cells flagged 0x1000 show the fed variant; on the tail cell that is frame 1 of the
            // tail animation.
            if ((board.grid[x][y] & 0x1000) > 0) {
                if ((x == tailX) && (y == tailY)) {
                    /* tail cell with swallowed food */
                    frame = tailFrame(tailX, tailY);
                    // This sets the frame on a shared tail drawable, so it also affects any other
                    // cell that later uses the same element.
                    tailSprites[frame].setFrame(1);
                    cellSprite.setDrawable(tailSprites[frame]);
                }
                else {
                    cellSprite.setDrawable(fedBodySprites[frame]);
                }
            } else if ((x == tailX) && (y == tailY)) {
            /* tail */
                frame = tailFrame(tailX, tailY);
                tailSprites[frame].setFrame(0);
                cellSprite.setDrawable(tailSprites[frame]);
            } else {
                cellSprite.setDrawable(bodySprites[frame]);
            }
        }
        // The cell is drawn only after the drawable for it has been fully chosen.
        board.drawSprite(cellSprite,x,y);
    }

    /**
     * The order matters: first mark the exit on the old head, record history, move and test
     * collision, then mark the entry, repaint both cells, and finally advance the tail or consume
     * growth.
     */
    void move() {
        int x, y;

        ticks = 0;

        /* mark the direction leaving the previous head cell */
        if (SnakeGame.inBounds(headX, headY)) {
            // The exit bit is written before the move so the old head cell repaints as a body or
            // corner piece.
            board.grid[headX][headY] |= nextDir;
        }

        lastDir = nextDir;

        historyIndex--;
        if (historyIndex < 0) {
            historyIndex = history.length-1;
        }
        // A crash after this point still leaves this entry behind with only its low nibble, which
        // the dying walk treats as a no-op move.
        history[historyIndex] = (byte) nextDir;

        x = headX;
        y = headY;

        /* move the head */
        switch (nextDir) {
        case 1:
            headX--;
            if (headX < 0) {
                if (wrapX) {
                    headX = SnakeGame.boardCols-1;
                }
            }
            // On collision the snake dies at the cell it came from, (x, y), not the cell it tried
            // to enter.
            if (checkCollision()) {
                crash(x, y);
                return;
            }
            if (SnakeGame.inBounds(headX, headY)) {
                board.grid[headX][headY] |= 0x20;
            }

            // The same entry bit goes into both the grid cell and the history byte; the dying walk
            // reads it back from history.
            history[historyIndex] |= 0x20;
            break;
        case 2:
            headX++;
            if (headX == SnakeGame.boardCols) {
                if (wrapX) {
                    headX = 0;
                }
            }
            if (checkCollision()) {
                crash(x, y);
                return;
            }
            if (SnakeGame.inBounds(headX, headY)) {
                board.grid[headX][headY] |= 0x10;
            }

            history[historyIndex] |= 0x10;
            break;

        case 8:
            headY++;
            if (headY == SnakeGame.boardRows) {
                if (wrapY) {
                    headY = 0;
                }
            }

            if (checkCollision()) {
                crash(x, y);
                return;
            }
            if (SnakeGame.inBounds(headX, headY)) {
                board.grid[headX][headY] |= 0x40;
            }
            history[historyIndex] |= 0x40;
            break;

        case 4:
            headY--;
            if (headY < 0) {
                if (wrapY) {
                    headY = SnakeGame.boardRows-1;
                }
            }

            if (checkCollision()) {
                crash(x, y);
                return;
            }

            if (SnakeGame.inBounds(headX, headY)) {
                board.grid[headX][headY] |= 0x80;
            }
            history[historyIndex] |= 0x80;
            break;
        }

        // With the head off the board, the snake keeps sliding so the tail follows it out. It
        // skips occupancy, eating and growth.
        if (!SnakeGame.inBounds(headX, headY)) {
            board.clearCell(x, y);
            paintCell(x, y);
            advanceTail();
            // In state 513 the game starts only once the tail has also left the board. The board
            // then moves to state 514 and becomes this sprite's listener.
            if (board.getState() == 513
                && (tailY < 0 || tailY >= SnakeGame.boardRows || tailX < 0 || tailX >= SnakeGame.boardCols)) {
                this.board.dismissMessage();
                this.board.difficultySprite.release();
                this.board.multiplierSprite.release();
                tailSprite.release();
                schedule((short)(speed <<1), (byte)100);
                this.board.resetState(514);
                listener = this.board;
                System.out.println("START GAME!!");
            }

            return;
        }

        // Occupancy is what checkCollision tests on later moves, for this snake and for others.
        board.grid[headX][headY] |= 0x100;

        // Either flag counts as food. The cell is marked fed so paintCell shows the swallowed-food
        // sprite as it travels down the body.
        if (((board.grid[headX][headY] & 0x200) > 0) || ((board.grid[headX][headY] & 0x8000) > 0)) {
            board.onSnakeEat(this,headX,headY);
            board.grid[headX][headY] |= 0x1000;
        }

        // The old head is repainted before the new one, so it loses the head look and becomes a
        // body piece.
        board.clearCell(x, y);
        paintCell(x, y);

        board.clearCell(headX, headY);
        paintCell(headX, headY);

        // Growth is spent one move at a time. With pendingGrowth 2, the next two moves keep the
        // tail still and raise length by 2.
        if (pendingGrowth==0) {
            if (board.getState() == 513) {
                System.out.println("Difficulty Selected");
                System.out.println("Head:"+headX+","+headY+" Tail:"+tailX+","+tailY);
            }
            advanceTail();

        } else {
            length++;
            pendingGrowth--;
        }
    }


    /**
     * Consumes the oldest history entry. The tail moves along the direction the snake originally
     * left that cell.
     */
    private final void advanceTail() {
        // An entry of zero matches no case and leaves the tail in place. That is what happens on
        // the first advance, which reads the never-written slot size-1.
        int dir = history[tailIndex] & 0x0f;
        boolean drawTail = SnakeGame.inBounds(tailX, tailY);
        if (drawTail) {
            // The vacated cell is cleared whole, which frees it for collisions.
            board.grid[tailX][tailY] = 0;
        }
        if (drawTail) {
            board.clearCell(tailX, tailY);
        }

        switch (dir) {
        case 1:
            tailX--;
            if (tailX < 0) {
                if (wrapX) {
                    tailX = SnakeGame.boardCols-1;
                }
            }
            break;
        case 2:
            tailX++;
            if (tailX == SnakeGame.boardCols) {
                if (wrapX) {
                    tailX = 0;
                }
            }
            break;
        case 4:
            tailY--;
            if (tailY < 0) {
                if (wrapY) {
                    tailY = SnakeGame.boardRows-1;
                }
            }
            break;
        case 8:
            tailY++;
            if (tailY == SnakeGame.boardRows) {
                if (wrapY) {
                    tailY = 0;
                }
            }
            break;
        default:
            break;
        }

        // The new tail is only painted when the old tail position was on the board.
        if (drawTail) {
            board.clearCell(tailX, tailY);
            paintCell(tailX, tailY);
        }

        // tailIndex moves the same way as historyIndex, so their gap tracks how many moves the
        // body still spans.
        tailIndex--;
        if (tailIndex < 0) {
            tailIndex = history.length-1;
        }
    }

    /**
     * Maps the tail cell's exit direction to a tail frame. A cell without an exit bit gets frame
     * 0.
     */
    private int tailFrame(int x, int y) {
        switch (board.grid[x][y] & 0xf) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 4:
            return 3;
        case 8:
            return 2;
        }

        return 0;
    }

    /**
     * Collisions only count in board state 518; in any other state the snake passes through
     * everything.
     */
    private final boolean checkCollision() {
        if (board.getState() == 518) {
            if (board.isDeadly(this, headX, headY)) {
                return true;
            }
            // Leaving the board without wrapping is not a collision; move() handles that case by
            // sliding out.
            if (!SnakeGame.inBounds(headX, headY)) {
                return false;
            }
            // A cell already occupied by any snake, including this one's own tail before it
            // advances, is a hit unless a head-to-head hit is found below.
            if ((board.grid[headX][headY] & 0x100) > 0) {
                Vector snakes;

                boolean collision = false;

                if (((snakes = board.getEnemies()) != null)
                    && multiplayer) {
                    for (Enumeration e = snakes.elements();
                         e.hasMoreElements();) {
                        Snake snake = (Snake) e.nextElement();
                        if ((snake.headX == headX)
                            && (snake.headY == headY)) {
                            snake.crash(headX, headY);
                            collision = true;
                        }
                    }
                }

                if (collision) {
                    // When a head-to-head hit is found the other snake is crashed. This snake
                    // survives while collisionPass is true.
                    return collisionPass ? false : true;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /** set snake dying */
    final void crash(int x, int y) {
        // The board is told first, with the pre-crash cell. Putting the head back on (x, y) makes
        // the dying walk start from the last occupied cell.
        board.onSnakeDied(this,x,y);
        headSprite.release();
        state = S_IN_DYING;
        this.headX = x;
        this.headY = y;
    }
}
