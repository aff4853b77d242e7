/*
 * Runs one round of a falling-piece colour-matching game on a seven-column board. Each update call
 * reads keys from GameApp, drops the current piece at the cursor column, lets pieces fall two
 * pixels per step and resolves landings; paint draws the matching frame. Pieces live in parallel
 * slot arrays (cellColor, cellX, cellY) in pixel units measured up from the board's bottom-left,
 * mirrored per grid cell by occupiedGrid and colorGrid, and placeCell and removeCell keep both
 * views and activeCount in step. A landing goes through clearFrom, which removes same-valued
 * groups of four or more found by floodFill or applies special pieces 8, 9 and 11, while piece 10
 * drills down inside settleCells. paint also advances the start and drain animations and sets
 * finished, which the next update turns into 101 + level, or -1 after an overflow; the menu's quit
 * entry returns -5.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PuzzleBoard
{
    public int screenWidth;
    public int screenHeight;
    /**
     * Side of one square piece in pixels; replaced by the piece sprite width in the constructor,
     * and a piece rests in a row only when its cellY is a multiple of it.
     */
    private int cellSize; 
    public int boardLeft;
    /**
     * Screen y of the board's bottom edge; cell offsets grow upward from here, so drawing
     * subtracts them.
     */
    private int boardBottom;
    public int boardWidth;
    private int boardHeight;
    private int columnCount;
    private int rowCount;
    /**
     * Capacity of the slot arrays, one slot per grid position.
     */
    private int numberOfCells;
    /**
     * Highest row a piece may rest in, rowCount - 2; the row above it is the entry row where
     * update places new pieces.
     */
    private int topRow;
    /**
     * Frames left before another piece may be dropped; set to cellSize / 2 + 2 after each drop.
     */
    private int gravityTimer;
    /**
     * Column, 0 to 6, where the next piece enters.
     */
    private int cursorColumn;
    /**
     * Piece value waiting above the cursor; values below 8 are plain colours, and 8, 9, 10 and 11
     * are the special pieces handled in clearFrom and settleCells.
     */
    private int currentColor;
    private int nextColor;
    /**
     * Piece value per slot, or -1 for a free slot; slot scans skip -1 entries and stop once
     * activeCount live slots have been seen.
     */
    private int[] cellColor;
    /**
     * Pixel offsets of each slot from the board's bottom-left corner, with y counted upward.
     */
    private int[] cellX;
    private int[] cellY;
    private boolean[] cellActive;
    /**
     * Scratch flags indexed by piece value, shared by pickColor and the end-of-round check in
     * update.
     */
    private boolean[] usedColors;
    /**
     * Per grid cell, whether a piece rests there or has claimed it while falling into it;
     * settleCells marks the cell below before a piece starts moving.
     */
    private boolean[][] occupiedGrid;
    /**
     * Per grid cell, the value of the piece aligned there, or -1; floodFill matches on this grid,
     * not on cellColor.
     */
    private int[][] colorGrid;
    private boolean[][] visitedGrid;
    /**
     * floodFill's breadth-first queue and result; each entry packs a cell as (column << 8) + row,
     * and entries 0 to regionSize - 1 hold the found group after the call.
     */
    private int[] regionCells;
    private int regionSize;
    private int regionHead;
    /**
     * Set by placeCell when the entry row is blocked and by clearFrom when a piece lands above
     * topRow; from then on update empties the board and reports -1.
     */
    private boolean overflowed;
    /**
     * Number of rows filled at level start; paint uses it to reveal rows during the rise
     * animation.
     */
    private int startRows;
    /**
     * Pixels of background slid into view during the start or drain animation, from 0 up to
     * background.frameHeight.
     */
    private int riseOffset;
    private boolean starting;
    private boolean filling;
    /**
     * Frames left before an idle player's piece drops by itself, refilled from dropInterval after
     * each drop.
     */
    private int dropTimer;
    private int dropInterval;
    /**
     * Count of cells and sum of 1 + piece value over cells removed since the start of the current
     * update call; update multiplies them into the score.
     */
    private int comboCount;
    private int scoreAccum;
    public int level;
    /**
     * Argument of the last startLevel that loaded a background, compared to avoid reloading the
     * same image.
     */
    private int backgroundIndex;
    /**
     * paint draws nothing while this is false.
     */
    private boolean running;
    /**
     * When true, pieces settle twice per update and the rise and drain animations move 10 pixels
     * per frame instead of 5.
     */
    private static boolean fastMode;
    private int nextX;
    private int nextY;
    private int levelX;
    private int levelY;
    private int scoreX;
    private int scoreY;
    /**
     * Counts painted board frames and drives the blinking lose image.
     */
    private int frameCounter;
    /**
     * Set by paint when the drain animation ends; update reports the round result and clears it.
     */
    private boolean finished;
    /**
     * Number of live slots; every slot scan relies on it to stop early, so each change of a
     * cellColor entry to or from -1 must adjust it.
     */
    private int activeCount;
    private Random random;
    private GameApp game;
    private ParticleSystem scoreEffect;
    private SpriteSheet helpMenuBackground;
    private SpriteSheet helpInfo;
    private SpriteSheet background;
    public SpriteSheet pieceSet;
    private SpriteSheet boardFrame;
    private SpriteSheet sideFrame;
    private SpriteSheet topFrame;
    private SpriteSheet cornerImage;
    private SpriteSheet pausedImage;
    private SpriteSheet menuImage;
    private SpriteSheet menuOnImage;
    private SpriteSheet menuCursorImage;
    private SpriteSheet menuArrow;
    private SpriteSheet loseImage;
    public int score;
    public boolean paused;
    public boolean menuOpen;
    private boolean helpOpen;
    /**
     * Menu entry under the arrow: 0 resume, 1 help, 2 music toggle, 3 quit.
     */
    private int menuSelection;
    /**
     * Scroll position of the help text in frames, wrapping after 600.
     */
    private int helpTimer;

    /**
     * Loads the sprites, derives the board layout from their sizes, allocates the grids and starts
     * the given level. The order matters: startLevel fills rows through placeCell, so cellSize,
     * rowCount and every array must exist before it is called.
     */
    public PuzzleBoard(int level, GameApp game, int unused1, int unused2, int unused3,
           int unused4, int unused5, int unused6)
    {
        usedColors = new boolean[20];
        paused = false;
        running = true;
        frameCounter = 0;
        columnCount = 7;
        cellSize = 1;
        background = null;
        cursorColumn = 4; 
        currentColor = 0; 
        nextColor = 0;
        backgroundIndex = -1;
        dropTimer = 100;
        startRows = 1;
        // startLevel turns drawing back on once the board is ready.
        running = false;
        screenWidth = 240;
        screenHeight = 320;
        random = new Random();
        this.game = game;   
        // Screen positions for the next-piece preview, the score and the level number in the side
        // panel.
        nextX = 174; 
        nextY = 45; 
        scoreX = 205; 
        scoreY = 169; 
        levelX = 180; 
        levelY = 208;  
        pieceSet = new SpriteSheet("/pic/piece_set.png", 6, 2, true);       
        boardFrame = new SpriteSheet("/pic/interface1.png", 1, 1, true);
        sideFrame = new SpriteSheet("/pic/interface2.png", 1, 1, true);
        topFrame = new SpriteSheet("/pic/interface3.png", 1, 1, true);
        background = new SpriteSheet("/pic/bg1.png", 1, 1, true);
        cornerImage = new SpriteSheet("/pic/c.png", 1, 1, true);
        new SpriteSheet("/pic/exit.png", 1, 1, true);
        pausedImage = new SpriteSheet("/pic/p.png", 1, 1, true);
        menuImage = new SpriteSheet("/pic/menu.png", 1, 1, true);
        menuOnImage = new SpriteSheet("/pic/menu_o.png", 1, 1, true);
        menuCursorImage = new SpriteSheet("/pic/menu_c.png", 1, 1, true);
        menuArrow = new SpriteSheet("/pic/menu_j.png", 1, 1, true);
        loseImage = new SpriteSheet("/pic/lose.png", 1, 1, true);
        // The board starts right of the left frame image and is as wide as the side frame; its
        // height is the background height less one piece, leaving a strip on top for the piece
        // waiting above the cursor.
        boardLeft = boardFrame.frameWidth;       
        boardBottom = screenHeight - sideFrame.frameHeight - 1;
        boardWidth = sideFrame.frameWidth;
        boardHeight = background.imageHeight - pieceSet.frameHeight; 
        scoreEffect = new ParticleSystem(boardLeft, boardBottom, boardWidth, boardHeight, game, this, random);        
        cellSize = pieceSet.frameWidth;       
        // Example: a 264-pixel board height with 24-pixel pieces gives 11 rows, topRow 9 and, in
        // startLevel, 7 starting rows. The grid size is fixed here even if startLevel later loads
        // another background.
        rowCount = boardHeight / cellSize;    
        topRow = rowCount - 2;        
        numberOfCells = columnCount * rowCount;
        // Grids are indexed [column][row] with row 0 at the bottom.
        occupiedGrid = new boolean[columnCount][rowCount];
        colorGrid = new int[columnCount][rowCount];
        visitedGrid = new boolean[columnCount][rowCount];
        cellColor = new int[numberOfCells];
        cellX = new int[numberOfCells];
        cellY = new int[numberOfCells];
        regionCells = new int[numberOfCells];
        cellActive = new boolean[numberOfCells];
        finished = false;        
        this.level = level;
        startLevel(this.level);
        score = 0;
    }

    /**
     * Puts a new piece in the first free slot and marks its grid cell. When the target is the
     * entry row and the cell below it is taken, nothing is placed, the overflow flag is set and
     * false is returned.
     */
    private boolean placeCell(int column, int row, int color)
    {
        if(row == topRow + 1 && occupiedGrid[column][row - 1])
        {
            overflowed = true;
            return false;
        }
        int index;
        // Takes the lowest free slot; freed slots are reused, so slot order is not placement
        // order.
        for(index = 0; cellColor[index] != -1; index++);
        cellColor[index] = color;
        cellX[index] = column * cellSize;
        cellY[index] = row * cellSize;
        cellActive[index] = true;
        occupiedGrid[column][row] = true;
        colorGrid[column][row] = color;
        activeCount++;
        return true;
    }

    /**
     * Resolves a piece that has just come to rest at column and row. Special pieces act on the
     * group below them or on the block around them; a plain piece removes its connected
     * same-valued group when that group has at least four cells. Every removal goes through
     * removeCell, which feeds scoreAccum and comboCount for update to score.
     */
    private void clearFrom(int column, int row)
    {
        // A piece resting above topRow means the column is full; the flag is set but the landing
        // is still resolved.
        if(row > topRow)
        {
            overflowed = true;
        }
        if(row < 0)
        {
            return;
        }
        int pixelX = column * cellSize;
        int pixelY = row * cellSize;
        int index = findCellIndex(pixelX, pixelY);
        // Piece 8 removes the whole group it landed on
        if(cellColor[index] == 8)
        {
            removeCell(findCellIndex(pixelX, pixelY));
            // On row 0 there is nothing beneath, so piece 8 only removes itself.
            if(row != 0)
            {
                // The fill starts on the cell directly below with that cell's own value, so the
                // whole group it belongs to is removed.
                floodFill(column, row - 1, colorGrid[column][row - 1]);
                for(int k = 0; k < regionSize; k++)
                {
                    int rx = regionCells[k] >> 8;
                    int ry = regionCells[k] & 0xff;
                    removeCell(findCellIndex(rx * cellSize, ry * cellSize));
                }

            }
            return;
        }
        // Piece 9 repaints the group it landed on with another plain color
        if(cellColor[index] == 9)
        {
            removeCell(findCellIndex(pixelX, pixelY));
            // 999 forces at least one draw in the loop below.
            int newColor = 999;
            if(row != 0)
            {
                int upColor = colorGrid[column][row - 1];
                // Keeps drawing until it gets a plain colour (below 8) that differs from the
                // group's colour, so the repaint always changes something. pickColor draws from
                // the colours on the board; when 100 draws bring none, as when the group's colour
                // is the only plain colour left, any plain colour is drawn instead.
                for(int draws = 0; newColor >= 8 || newColor == upColor; draws++)
                {
                    newColor = draws < 100 ? pickColor() : Math.abs(random.nextInt()) % 8;
                }
                floodFill(column, row - 1, upColor);
                for(int k = 0; k < regionSize; k++)
                {
                    int rx = regionCells[k] >> 8;
                    int ry = regionCells[k] & 0xff;
                    int index2 = findCellIndex(rx * cellSize, ry * cellSize);
                    cellColor[index2] = newColor;
                    // colorGrid is updated too so later fills see the new value; nothing is
                    // removed, so the repaint scores nothing.
                    colorGrid[rx][ry] = newColor;
                }

            }
            return;
        }
        // Piece 11 clears the surrounding 3x3 block
        if(cellColor[index] == 11)
        {
            // removeCellAt skips positions off the left, right or bottom edge and empty cells, so
            // the block may reach past the board; the centre call removes the piece itself.
            removeCellAt(column - 1, row - 1);
            removeCellAt(column - 1, row);
            removeCellAt(column - 1, row + 1);
            removeCellAt(column, row - 1);
            removeCellAt(column, row);
            removeCellAt(column, row + 1);
            removeCellAt(column + 1, row - 1);
            removeCellAt(column + 1, row);
            removeCellAt(column + 1, row + 1);
        } else
        {
            // Example: a value-3 piece landing next to three connected value-3 cells gives
            // regionSize 4, which passes the test and removes all four; with only two such
            // neighbours regionSize is 3 and nothing happens.
            floodFill(column, row, cellColor[index]);
            if(regionSize > 3)
            {
                for(int k = 0; k < regionSize; k++)
                {
                    int rx = regionCells[k] >> 8;
                    int ry = regionCells[k] & 0xff;
                    removeCell(findCellIndex(rx * cellSize, ry * cellSize));
                }

            }
        }
    }

    /**
     * Empties every grid cell and slot; -1 marks empty in both colorGrid and cellColor.
     */
    private void resetBoard()
    {
        for(int row = 0; row < rowCount; row++)
        {
            for(int column = 0; column < columnCount; column++)
            {
                occupiedGrid[column][row] = false;
                colorGrid[column][row] = -1;
            }

        }

        for(int index = 0; index < numberOfCells; index++)
        {
            cellColor[index] = -1;
        }

        activeCount = 0;
    }

    /**
     * Paints the board column black from the top of the screen down to boardBottom, one pixel
     * wider than the board.
     */
    private void clearBoardArea(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight); 
        graphics.setColor(0);
        graphics.fillRect(boardLeft, 0, boardWidth + 1, boardBottom); 
    }

    /**
     * Frees a slot and its grid cell, adds 1 + the piece value to scoreAccum and one to
     * comboCount, and spawns a particle of that value at the piece centre. A slot that is already
     * free is left alone, so removing the same slot twice scores once.
     */
    private void removeCell(int index)
    {
        if(cellColor[index] == -1)
        {
            return;
        } else
        {
            scoreAccum += 1 + cellColor[index];
            comboCount++;
            scoreEffect.spawn(cellX[index] + (pieceSet.frameWidth >> 1), cellY[index] + (pieceSet.frameHeight >> 1), cellColor[index]);
            cellColor[index] = -1;
            // The grid position comes from the pixel offsets divided by cellSize, so for a piece
            // between rows this clears the row it was moving into.
            occupiedGrid[cellX[index] / cellSize][cellY[index] / cellSize] = false;
            colorGrid[cellX[index] / cellSize][cellY[index] / cellSize] = -1;
            activeCount--;
            return;
        }
    }

    /**
     * Draws each live piece whose cellY is below row * cellSize, so 999 draws all of them and
     * smaller values show only the lower rows during the rise animation. The y flip puts a piece
     * at cellY 0 with its bottom edge on boardBottom.
     */
    private void drawCells(Graphics graphics, int row)
    {
        int limitY = row * cellSize; 
        int remaining = activeCount;
        for(int index = 0; index < numberOfCells; index++)
        {
            if(cellColor[index] == -1)
            {
                continue;
            }
            if(cellY[index] < limitY)
            {
                pieceSet.drawFrame(graphics, boardLeft + cellX[index], (boardBottom - cellY[index]) - pieceSet.frameHeight + 1, cellColor[index]); 
            }
            if(--remaining == 0)
            {
                index = numberOfCells;
            }
        }

    }

    /**
     * Fills rows 0 to rows - 1 of every column with values from 0 to colorCount - 1 and records
     * rows for the rise animation. startLevel passes topRow - 2, which stays below the entry row,
     * so placeCell's overflow test does not trigger here.
     */
    private void fillRandomRows(int rows, int colorCount)
    {
        startRows = rows;
        for(int column = 0; column < columnCount; column++){
            for(int row = 0; row < rows; row++)
            {
                placeCell(column, row, Math.abs(random.nextInt()) % colorCount);
            }
        }
    }

    /**
     * Breadth-first search from the given cell over four-way neighbours whose colorGrid value
     * equals color; the start cell is added whatever its value. Neighbours are marked visited
     * whether or not they match, so each cell is tested once and the queue holds no duplicates,
     * keeping regionSize within numberOfCells.
     */
    private void floodFill(int column, int row, int color)
    {
        for(int r = 0; r < rowCount; r++)
        {
            for(int c = 0; c < columnCount; c++)
            {
                visitedGrid[c][r] = false;
            }
        }

        // Queue entries pack a cell as (column << 8) + row
        regionSize = 0;
        regionHead = 0;
        regionCells[regionSize++] = (column << 8) + row;
        visitedGrid[column][row] = true;
        while(regionSize > regionHead)
        {
            // Example: entry 773 is (3 << 8) + 5, so column 3, row 5; a row must stay under 256 to
            // fit in the low byte.
            int cellColumn = regionCells[regionHead] >> 8;
            int cellRow = regionCells[regionHead++] & 0xff;
            if(cellColumn > 0)
            {
                if(!visitedGrid[cellColumn - 1][cellRow] && colorGrid[cellColumn - 1][cellRow] == color)
                {
                    regionCells[regionSize++] = (cellColumn - 1 << 8) + cellRow;
                }
                visitedGrid[cellColumn - 1][cellRow] = true;
            }
            if(cellRow > 0)
            {
                if(!visitedGrid[cellColumn][cellRow - 1] && colorGrid[cellColumn][cellRow - 1] == color)
                {
                    regionCells[regionSize++] = (cellColumn << 8) + (cellRow - 1);
                }
                visitedGrid[cellColumn][cellRow - 1] = true;
            }
            // 6 is the last column index of the seven-column board.
            if(cellColumn < 6)
            {
                if(!visitedGrid[cellColumn + 1][cellRow] && colorGrid[cellColumn + 1][cellRow] == color)
                {
                    regionCells[regionSize++] = (cellColumn + 1 << 8) + cellRow;
                }
                visitedGrid[cellColumn + 1][cellRow] = true;
            }
            if(!visitedGrid[cellColumn][cellRow + 1])
            {
                if(colorGrid[cellColumn][cellRow + 1] == color)
                {
                    regionCells[regionSize++] = (cellColumn << 8) + (cellRow + 1);
                }
                visitedGrid[cellColumn][cellRow + 1] = true;
            }
        }
    }

    /**
     * Chooses the next piece value. Special pieces can only be rolled while the current piece is
     * plain, so two specials never come in a row; otherwise, or when no roll hits, a value from 0
     * to 19 is drawn until it matches one present on the board, so only values still in play are
     * handed out. With no pieces on the board it returns 0.
     */
    private int pickColor()
    {
        if(currentColor < 8)
        {
            int threshold;
            // threshold is the level capped at 10, and 0 at level 8, which turns off pieces 8 and
            // 11 there and leaves piece 10 a 1-in-400 roll.
            if((threshold = level) > 10)
            {
                threshold = 10;
            }
            if(level == 8)
            {
                threshold = 0;
            }
            // Example: at level 3 the threshold is 3, so piece 8 comes 3 times in 100, then piece
            // 9 six times in 100 of the rest; pieces 10 and 11 need levels above 6 and above 4.
            if(level > 0 && Math.abs(random.nextInt()) % 100 < threshold)
            {
                return 8;
            }
            if(level > 1 && Math.abs(random.nextInt()) % 100 < 6)
            {
                return 9;
            }
            // A roll of 0 to threshold out of 400 hits, so at level 10 and above the odds are 11
            // in 400.
            if(level > 6 && Math.abs(random.nextInt()) % 400 <= threshold)
            {
                return 10;
            }
            if(level > 4 && Math.abs(random.nextInt()) % 100 < threshold)
            {
                return 11;
            }
        }
        for(int i = 0; i < 20; i++)
        {
            usedColors[i] = false;
        }

        int remaining = activeCount;
        for(int index = 0; index < numberOfCells; index++)
        {
            if(cellColor[index] == -1)
            {
                continue;
            }
            usedColors[cellColor[index]] = true;
            // The draw waits until the last live piece is counted, so usedColors is complete and
            // holds at least one value, letting the loop end.
            if(--remaining != 0)
            {
                continue;
            }
            int color;
            do
            {
                color = Math.abs(random.nextInt()) % 20;
            } while(!usedColors[color]);
            return color;
        }

        return 0;
    }

    /**
     * Linear search for the live slot at exact pixel offsets; returns -1 when none sits there,
     * stopping once all activeCount live slots have been checked. A piece between rows matches
     * only its current offset.
     */
    private int findCellIndex(int pixelX, int pixelY)
    {
        int remaining = activeCount;
        for(int index = 0; index < numberOfCells; index++)
        {
            if(cellColor[index] == -1)
            {
                continue;
            }
            if(cellX[index] == pixelX && cellY[index] == pixelY)
            {
                return index;
            }
            if(--remaining == 0)
            {
                return -1;
            }
        }

        return -1;
    }

    /**
     * Draws one frame for the current mode: paused overlay, help scroll, menu, or the board with
     * side panel, score, level, particles and the blinking lose image. During the start and drain
     * phases it also moves riseOffset; at the end of the drain it sets finished so the next update
     * reports the round result.
     */
    public final void paint(Graphics graphics)
    {
        if(!running)
        {
            return;
        }
        // The paused overlay is drawn without clearing the screen, so it sits over the last board
        // frame.
        if(paused)
        {
            pausedImage.drawImage(graphics, (screenWidth - pausedImage.imageWidth) / 2, (screenHeight - pausedImage.imageHeight) / 2);
            cornerImage.drawImage(graphics, screenWidth - cornerImage.imageWidth - 1, screenHeight - cornerImage.imageHeight); 
            return;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(helpOpen)
        {
            // The help text starts at y 184 and moves up one pixel per frame until helpTimer
            // wraps.
            helpTimer++;
            if(helpTimer > 600)
            {
                helpTimer = 0;
            }
            if(helpMenuBackground != null)
            {
                graphics.setColor(47, 170, 39);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                helpMenuBackground.drawImage(graphics, 0, 0);
                helpInfo.drawImage(graphics, (screenWidth - helpInfo.imageWidth) / 2, 184 - helpTimer);
            }
            return;
        }
        if(menuOpen)
        {
            graphics.setColor(5, 123, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            menuImage.drawImage(graphics, (screenWidth - menuImage.imageWidth) / 2, (screenHeight - menuImage.imageHeight) / 2);
            // Picks which of the two music images is drawn at the option's position from
            // game.musicEnabled.
            if(game.musicEnabled)
            {
                menuCursorImage.drawImage(graphics, 107, 107);
            } else
            {
                menuOnImage.drawImage(graphics, 107, 107);
            }
            // Each menu entry is 28 pixels below the previous one; selection 0 puts the arrow at y
            // 106.
            menuArrow.drawImage(graphics, 41, 106 + 28 * menuSelection);
            return;
        }
        boardFrame.drawImage(graphics, 0, 0);
        topFrame.drawImage(graphics, boardFrame.frameWidth + sideFrame.frameWidth, 0); 
        if(!starting && !filling)
        {
            background.drawImage(graphics, boardFrame.frameWidth, 2); 
            // The waiting piece is drawn just above the top of the grid at the cursor column.
            pieceSet.drawFrame(graphics, boardLeft + cursorColumn * pieceSet.frameWidth, (boardBottom - rowCount * cellSize) - 2, currentColor);
            pieceSet.drawFrameCentered(graphics, nextX, nextY, nextColor); 
            drawCells(graphics, 999);
        } else
        {
            if(riseOffset < 0)
            {
                riseOffset = 0;
            }
            clearBoardArea(graphics);
            // The background slides up as riseOffset grows: at 0 it sits a full image lower, at
            // frameHeight it rests at y 2.
            background.drawImage(graphics, boardFrame.frameWidth, 2 + background.frameHeight - riseOffset); 
            sideFrame.drawImage(graphics, boardFrame.frameWidth, 0); 
            // Example: with startRows 7, a 300-pixel background and riseOffset 150, (6 * 150) /
            // 300 = 3, so rows 0 to 2 are drawn.
            drawCells(graphics, ((startRows - 1) * riseOffset) / background.frameHeight);
            if(starting)
            {
                riseOffset += 5;
                if(fastMode)
                {
                    riseOffset += 5;
                }
                // Within 2 pixels of the end the offset snaps to frameHeight so the image lands
                // exactly, and play begins.
                if((background.frameHeight - riseOffset) <= 2)
                {
                    riseOffset = background.frameHeight;
                    starting = false;
                }
            } else
            {
                // Draining: each remaining piece is removed and spawns its particle, and the
                // accumulators are cleared so the drain earns no score.
                if(activeCount > 0)
                {
                    for(int i = 0; i < numberOfCells; i++)
                    {
                        if(cellColor[i] != -1)
                        {
                            removeCell(i);
                            scoreAccum = 0;
                            comboCount = 0;
                        }
                    }

                }
                // The background only slides back down after every particle has died.
                if(scoreEffect.activeCount == 0)
                {
                    riseOffset -= 5;
                    if(fastMode)
                    {
                        riseOffset -= 5;
                    }
                    if(riseOffset <= 0)
                    {
                        riseOffset = 0;
                        clearBoardArea(graphics);
                        filling = false;
                        finished = true;
                        // startLevel sets running again, so nothing is drawn until the next round
                        // is prepared.
                        running = false;
                    }
                }
            }
        }
        game.drawNumber(graphics, scoreX - screenWidth, (scoreY - game.charHeights[0]) + 4, score, 8); 
        // The level is shown counting from 1.
        game.drawNumber(graphics, levelX - screenWidth, (levelY - game.charHeights[0]) + 4, level + 1, 8); 
        int remaining = scoreEffect.activeCount;
        // Particle slots: types 0 to 7 draw the matching piece frame, types of 1000 and above draw
        // the number type - 1000 at the board's centre column, and other types draw nothing; the
        // loop stops after activeCount live particles.
        for(int i = 0; i < 100; i++)
        {
            if(!scoreEffect.alive[i])
            {
                continue;
            }
            if(scoreEffect.type[i] >= 1000)
            {
                game.drawNumber(graphics, -(screenWidth >> 1) + boardLeft + (boardWidth >> 1), scoreEffect.yPos[i], scoreEffect.type[i] - 1000, 2);
            } else
            {
                switch(scoreEffect.type[i])
                {
                    case 0:
                        pieceSet.drawFrameCentered(graphics, scoreEffect.boardLeft + scoreEffect.xPos[i], scoreEffect.yPos[i], 0);
                        break;

                    case 1:
                        pieceSet.drawFrameCentered(graphics, scoreEffect.boardLeft + scoreEffect.xPos[i], scoreEffect.yPos[i], 1);
                        break;

                    case 2:
                        pieceSet.drawFrameCentered(graphics, scoreEffect.boardLeft + scoreEffect.xPos[i], scoreEffect.yPos[i], 2);
                        break;

                    case 3:
                        pieceSet.drawFrameCentered(graphics, scoreEffect.boardLeft + scoreEffect.xPos[i], scoreEffect.yPos[i], 3);
                        break;

                    case 4:
                        pieceSet.drawFrameCentered(graphics, scoreEffect.boardLeft + scoreEffect.xPos[i], scoreEffect.yPos[i], 4);
                        break;

                    case 5:
                        pieceSet.drawFrameCentered(graphics, scoreEffect.boardLeft + scoreEffect.xPos[i], scoreEffect.yPos[i], 5);
                        break;

                    case 6:
                        pieceSet.drawFrameCentered(graphics, scoreEffect.boardLeft + scoreEffect.xPos[i], scoreEffect.yPos[i], 6);
                        break;

                    case 7:
                        pieceSet.drawFrameCentered(graphics, scoreEffect.boardLeft + scoreEffect.xPos[i], scoreEffect.yPos[i], 7);
                        break;
                }
            }
            if(--remaining == 0)
            {
                break;
            }
        }

        // Shift binds tighter than &, so this tests bit 3 of the counter: the lose image shows for
        // 8 frames, then hides for 8.
        if(overflowed && (frameCounter >> 2 & 2) == 0)
        {
            loseImage.drawImage(graphics, (screenWidth - loseImage.imageWidth) / 2, (screenHeight - loseImage.imageHeight) / 2);
        }
        frameCounter++;
        // Drawn again last so the side frame covers pieces and particles.
        sideFrame.drawImage(graphics, boardFrame.frameWidth, 0); 
        if(!sideFrame.loaded)
        {
            sideFrame.loadImage();
        }
        if(sideFrame.loaded)
        {
            sideFrame.drawImage(graphics, boardFrame.frameWidth, sideFrame.screenHeight - sideFrame.frameHeight);
        }
    }

    /**
     * Handles one frame of input and game logic and returns 0 to continue, -5 when quit is chosen
     * in the menu, -1 when the round ends after an overflow and 101 + level when it ends
     * otherwise. Modes are checked in order: help screen, pause key, menu, paused, then play; keys
     * are consumed by clearing their GameApp flags so one press acts once.
     */
    public final int update()
    {
        // While help is shown only the hash key is read, and it returns to the menu, not to play.
        if(menuOpen && helpOpen)
        {
            if(game.keyHash)
            {
                game.keyHash = false;
                helpMenuBackground = null;
                helpInfo = null;
                helpTimer = 0;
                helpOpen = false;
            }
            return 0;
        }
        // Cleared on each call, so only removals made during this call are scored.
        scoreAccum = 0;
        comboCount = 0;
        if(game.keyHash && !paused && !menuOpen)
        {
            game.keyHash = false;
            paused = true;
            if(game.musicEnabled)
            {
                game.pauseMusic();
            }
            return 0;
        }
        // && binds tighter than ||, so the star key opens the menu only during play; when paused
        // or in the menu, control stays in this block.
        if(!game.keyStar && !game.keyStarHeld || paused || menuOpen)
        {
            if(menuOpen && !paused)
            {
                // Up, or digit 2, moves the arrow up; down, or digit 8, moves it down; both stop
                // at the ends of the four entries.
                if(!game.keyUp && !game.digitKeys[2]) 
                {
                    if(!game.keyDown && !game.digitKeys[8]) 
                    {
                        if(game.keyHash)
                        {
                            game.keyHash = false;
                            menuOpen = false;
                            return 0;
                        }
                        // Star, fire or digit 5 chooses the entry under the arrow.
                        if(game.keyStar || game.keyStarHeld || game.keyFire || game.digitKeys[5])
                        {
                            game.keyStarHeld = false;  
                            game.digitKeys[5] = false;
                            game.keyStar = false; 
                            game.keyFire = false;
                            if(menuSelection == 3)
                            {
                                game.keyStar = false;
                                return -5;
                            }
                            if(menuSelection == 0)
                            {
                                game.keyHash = false;   
                                menuOpen = false;
                                return 0;
                            }
                            if(menuSelection == 1)
                            {
                                helpTimer = 0;
                                helpMenuBackground = new SpriteSheet("/pic/menuscreen2.png", 1,1, true);
                                helpInfo = new SpriteSheet("/pic/HelpInfo.png", 1,1, true);
                                helpOpen = true;
                                return 0;
                            }
                            if(menuSelection == 2)
                            {
                                if(game.musicEnabled)
                                {
                                    game.musicEnabled = false;
                                    game.pauseMusic();
                                } else
                                {
                                    game.musicEnabled = true;
                                    game.playTrack(0);
                                }
                            }
                        }
                        return 0;
                    }
                    game.keyDown = false;    
                    game.digitKeys[8] = false; 
                    if(menuSelection == 3)
                    {
                        return 0;
                    } else
                    {
                        menuSelection++;
                        return 0;
                    }
                }
                game.keyUp = false;    
                game.digitKeys[2] = false; 
                if(menuSelection == 0)
                {
                    return 0;
                } else
                {
                    menuSelection--;
                    return 0;
                }
            }
            if(paused && !menuOpen)
            {
                // Resuming restarts track 0 when music is enabled, matching the pause that stopped
                // it.
                if(game.keyHash)
                {
                    game.keyHash = false;
                    if(game.musicEnabled)
                    {
                        game.playTrack(0);
                    }
                    paused = false;
                }
                return 0;
            }
            if(overflowed)
            {
                game.resetKeys();
            }
            scoreEffect.update();
            if(!starting && !filling)
            {
                // Digits 1, 4 and 7 move left and 3, 6 and 9 move right, within columns 0 to 6.
                if(game.keyLeft || game.digitKeys[1] || game.digitKeys[4] || game.digitKeys[7])
                {
                    game.resetKeys();
                    if(cursorColumn > 0)
                    {
                        cursorColumn--;
                    }
                }  
                if(game.keyRight || game.digitKeys[3] || game.digitKeys[6] || game.digitKeys[9])
                {
                    game.resetKeys();
                    if(cursorColumn < 6)
                    {
                        cursorColumn++;
                    }
                }
                gravityTimer--; 
                // The drop waits for gravityTimer to run out; then any drop key fires it at once,
                // and otherwise dropTimer counts down, but only in frames with no drop key held,
                // since || stops at the first true key. Example: with dropInterval 80 an idle
                // player's piece falls 80 eligible frames after the previous one.
                if(gravityTimer <= 0 && (game.keyFire || game.keyDown || game.digitKeys[2] || game.digitKeys[5] || game.digitKeys[8] || --dropTimer <= 0))
                {
                    game.resetKeys();
                    dropTimer = dropInterval;
                    gravityTimer = cellSize / 2 + 2;
                    // New pieces enter the top row, rowCount - 1; placeCell flags overflow instead
                    // when the row below is taken.
                    placeCell(cursorColumn, rowCount - 1, currentColor);
                    currentColor = nextColor;
                    nextColor = pickColor();
                }
                settleCells();
                if(fastMode)
                {
                    settleCells();
                }
                if(comboCount > 0)
                {
                    // Example: four value-2 cells give scoreAccum 4 * 3 = 12 and comboCount 4, so
                    // 12 * 40 = 480 points; more than two cells also float the number over the
                    // board.
                    scoreAccum *= comboCount * 10;
                    score += scoreAccum; 
                    if(comboCount > 2)
                    {
                        scoreEffect.spawn(boardWidth >> 1, boardHeight >> 1, 1000 + scoreAccum);
                    }
                }
                if(!finished)
                {
                    int maxY = 0;
                    for(int color = 0; color < 20; color++)
                    {
                        usedColors[color] = false;
                    }

                    int remaining = activeCount;
                    for(int index = 0; index < numberOfCells; index++)
                    {
                        // Only pieces aligned to a row boundary are counted, and maxY ends as the
                        // offset of the highest one.
                        if(cellColor[index] != -1 && cellY[index] % cellSize == 0)
                        {
                            usedColors[cellColor[index]] = true;
                            if(cellY[index] > maxY)
                            {
                                maxY = cellY[index];
                            }
                            if(--remaining == 0)
                            {
                                index = numberOfCells;
                            }
                        }
                    }

                    // Few rows or few colors left: drain the board and end the round
                    boolean needsFill;
                    int rowsUsed;
                    // rowsUsed is the highest row with an aligned piece. The round ends when that
                    // row is 0 or 1, including an empty board, or when it is 2 and at most two
                    // piece values are left; from row 3 up play goes on.
                    if((rowsUsed = maxY / cellSize) >= 2)
                    {
                        int usedCount = 0;
                        for(int color = 0; color < 20; color++)
                        {
                            if(usedColors[color])
                            {
                                usedCount++;
                            }
                        }

                        needsFill = usedCount <= 2 && rowsUsed < 3;
                    } else
                    {
                        needsFill = true;
                    }
                    if(needsFill)
                    {
                        // paint now drains the board and sets finished when its animation ends.
                        filling = true;
                        return 0;
                    }
                }
                if(finished)
                {
                    finished = false;
                    if(overflowed)
                    {
                        return -1;
                    }
                    return 101 + level;
                }
                if(overflowed)
                {
                    // The remaining pieces are removed in one call; their removals are not scored,
                    // since the next call clears the accumulators before scoring.
                    if(activeCount != 0)
                    {
                        for(int i = 0; i < numberOfCells; i++)
                        {
                            removeCell(i);
                        }

                        activeCount = 0;
                        return 0;
                    }
                    if(scoreEffect.activeCount == 0)
                    {
                        return -1;
                    }
                }
                return 0;
            }
            return 0;
        }
        game.keyStarHeld = false;    
        game.keyStar = false;   
        menuOpen = true;
        return 0;
    }

    /**
     * Moves falling pieces down 2 pixels per call and records where they land. A piece on a row
     * boundary starts falling when the cell below is free, claiming that cell in occupiedGrid
     * first; a moving piece that reaches the next boundary writes its value into colorGrid and,
     * when it rests on row 0 or on an occupied cell, is resolved by clearFrom.
     */
    private void settleCells()
    {
        int remaining = activeCount;
        for (int index = 0; index < numberOfCells; index++)
        {
            if (cellColor[index] != -1){
                if (cellY[index] != 0){
                    int mod;
                    if ((mod = cellY[index] % cellSize) == 0) {
                        int column = cellX[index] / cellSize;
                        int row = cellY[index] / cellSize;
                        // Piece 10 drills through whatever lies below it
                        if (!occupiedGrid[column][row - 1] || cellColor[index] == 10) {
                            occupiedGrid[column][row] = false;
                            colorGrid[column][row] = -1;
                            // Piece 10 removes whatever lies below it and keeps falling into the
                            // freed cell.
                            if (cellColor[index] == 10 && occupiedGrid[column][row - 1]) {
                                removeCell(findCellIndex(cellX[index], (row - 1) * cellSize));
                            }
                            occupiedGrid[column][row - 1] = true;
                            cellY[index] -= 2;
                        }
                    } else 
                    {
                        cellY[index] -= 2;
                        // A remainder of 2 before the step means the piece now sits exactly on a
                        // row boundary.
                        if (mod - 2 == 0) 
                        {
                            int column = cellX[index] / cellSize;
                            int row = cellY[index] / cellSize;
                            colorGrid[column][row] = cellColor[index];
                            if (row == 0){
                                clearFrom(column, 0);
                            } else if (occupiedGrid[column][row - 1]){
                                clearFrom(column, row);
                            }
                        }
                    }
                } else if (cellColor[index] == 10) 
                {
                    removeCell(findCellIndex(cellX[index], cellY[index]));
                }
                // Stops once every live slot has been seen.
                if (--remaining == 0){
                    return;
                }
            }
        }
    }

    /**
     * Removes the piece at a grid position if one is there, ignoring positions left of column 0,
     * right of column 6 or below row 0; used by piece 11's block removal.
     */
    private void removeCellAt(int column, int row)
    {
        if(column < 0)
        {
            return;
        }
        if(column > 6)
        {
            return;
        }
        if(row < 0)
        {
            return;
        }
        int index;
        if(occupiedGrid[column][row] && (index = findCellIndex(column * cellSize, row * cellSize)) != -1)
        {
            removeCell(index);
        }
    }

    /**
     * Prepares a round: swaps the background only when the index changes, empties the board, sets
     * the drop speed, fills the starting rows, resets particles and turns drawing back on with the
     * rise animation pending. The constructor passes the level number as the argument.
     */
    public final void startLevel(int backgroundIndex)
    {
        running = false;
        if(this.backgroundIndex != backgroundIndex)
        {
            this.backgroundIndex = backgroundIndex;
            background = null;
            // The old image is released and a collection requested before the next one loads, so
            // its memory can be reclaimed first.
            System.gc();
            // Levels cycle through ten backgrounds; level 12 uses bg3.
            background = new SpriteSheet("/pic/bg" + (backgroundIndex % 10 + 1) + ".png", 1, 1, true); 
        }
        starting = true;
        filling = false;
        riseOffset = 0;
        overflowed = false;
        resetBoard();
        activeCount = 0;
        // Example: level 2 gives dropInterval 80 and a first wait of 800 frames; levels 9 and
        // above are held at 10.
        dropInterval = 100 - backgroundIndex * 10;
        if(dropInterval < 10)
        {
            dropInterval = 10;
        }
        dropTimer = dropInterval * 10;
        // Two empty rows are left between the filled rows and topRow.
        int rows = topRow - 2;
        int colorCount;
        // Start rows draw values 0 to colorCount - 1: level 0 uses 3, level 4 uses 7, levels 5, 6
        // and 8 use 8; level 7 also includes value 8 and level 9 values 8 and 9, which clearFrom
        // treats as special pieces.
        if((colorCount = backgroundIndex + 3) > 8)
        {
            colorCount = 8;
        }
        if(backgroundIndex == 7)
        {
            colorCount = 9;
        }
        if(backgroundIndex == 8)
        {
            colorCount = 8;
        }
        if(backgroundIndex == 9)
        {
            colorCount = 10;
        }
        fillRandomRows(rows, colorCount); 
        scoreEffect.reset();
        running = true;
    }


    /**
     * Sets fastMode once at class load.
     */
    static 
    {
        fastMode = true;
    }
}
