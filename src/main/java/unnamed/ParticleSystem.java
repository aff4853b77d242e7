/*
 * A fixed pool of 100 particles stored in parallel arrays, each with position, speed, type and
 * remaining life. spawn fills the first free slot and sets a starting velocity by type. update,
 * called once per frame, moves each live particle by its type's rule. It frees a particle when its
 * life runs out or when it passes 30 pixels beyond the round's screen edges that its type checks.
 * activeCount lets update stop scanning early, and reset frees every slot at once.
 */
package unnamed;

import java.util.Random;

public final class ParticleSystem {

    private int boardBottom;
    private int[] xSpeed;
    private int[] ySpeed;
    private int[] life;
    public PuzzleBoard round;
    public int boardLeft;
    public boolean[] alive;
    public int[] xPos;
    public int[] yPos;
    public int[] type;
    /**
     * Number of live slots. Only spawn, kill and reset change it, so it always equals the count of
     * true entries in alive.
     */
    public int activeCount;
    private Random random;
    /**
     * The eight neighbouring steps, clockwise from upper-left, in screen coordinates where y grows
     * downward.
     */
    private int[] dirX = {-1, 0, 1, 1, 1, 0, -1, -1};
    private int[] dirY = {-1, -1, -1, 0, 1, 1, 1, 0};

    public ParticleSystem(int boardLeft, int boardBottom, int boardWidth, int boardHeight, GameApp game, PuzzleBoard round, Random random) {
        xPos = new int[100];
        yPos = new int[100];
        xSpeed = new int[100];
        ySpeed = new int[100];
        type = new int[100];
        life = new int[100];
        alive = new boolean[100];
        new SpriteSheet("/gfx/coeur_points.png", 5, 1, true);
        new SpriteSheet("/gfx/star_points.png", 4, 1, true);
        this.boardLeft = boardLeft;
        this.boardBottom = boardBottom;
        this.round = round;
        this.random = random;
    }

    /**
     * The alive check keeps a second kill of the same slot from lowering activeCount twice.
     */
    private void kill(int index) {
        if (alive[index]) {
            alive[index] = false;
            activeCount--;
        }
    }

    /**
     * y counts upward from the board's bottom: the particle starts at boardBottom - y. Types 5 to
     * 999 fold to 3 or 4 by parity, e.g. 7 gives 4 and 8 gives 3.
     */
    public final void spawn(int x, int y, int i) {
        if (i > 4 && i < 1000) {
            i = (i & 1) + 3;
        }
        // Takes the first free slot. When all 100 are live, the spawn is dropped without effect.
        for (int h = 0; h < 100; h++) {
            if (!alive[h]) {
                // Life 200 means the 200th update frees the slot before moving it, so a particle
                // moves at most 199 times.
                life[h] = 200;
                alive[h] = true;
                xPos[h] = x;
                yPos[h] = boardBottom - y;
                type[h] = i;
                if (i >= 1000) {
                    // Types 1000 and above start rising 5 pixels per update; update then pulls
                    // them down.
                    ySpeed[h] = -5;
                } else {
                    switch (i) {
                        case 0:
                            xSpeed[h] = 0;
                            // The minus sign binds before %, so the result runs from -11 to 0: an
                            // upward start that update's gravity reverses.
                            ySpeed[h] = -Math.abs(random.nextInt()) % 12;
                            break;
                        case 1:
                            int j;
                            // A random index from 0 to 7 picks a direction, scaled to 4 pixels per
                            // update. For example, index 3 gives (4, 0), straight right.
                            xSpeed[h] = dirX[j = Math.abs(random.nextInt()) % 8] << 2;
                            ySpeed[h] = dirY[j] << 2;
                            break;
                        case 2:
                            // nextInt may be negative, so x speed runs from -4 to 4. y speed is
                            // -4, -8 or -12, which update divides by 4.
                            xSpeed[h] = random.nextInt() % 5;
                            ySpeed[h] = (-1 - Math.abs(random.nextInt()) % 3) << 2;
                            break;
                        case 3:
                            xSpeed[h] = 0;
                            ySpeed[h] = -Math.abs(random.nextInt()) % 12;
                            break;
                        case 4:
                            xSpeed[h] = dirX[j = Math.abs(random.nextInt()) % 8] << 2;
                            ySpeed[h] = dirY[j] << 2;
                            break;
                        case 5:
                            xSpeed[h] = random.nextInt() % 5;
                            ySpeed[h] = (-1 - Math.abs(random.nextInt()) % 3) << 2;
                            break;
                        case 6:
                            xSpeed[h] = 0;
                            ySpeed[h] = -Math.abs(random.nextInt()) % 12;
                            break;
                        case 7:
                            xSpeed[h] = dirX[j = Math.abs(random.nextInt()) % 8] << 2;
                            ySpeed[h] = dirY[j] << 2;
                            break;
                    }
                }
                activeCount++;
                return;
            }
        }
    }

    public final void reset() {
        for (int i = 0; i < 100; i++) {
            alive[i] = false;
        }
        activeCount = 0;
    }

    public final void update() {
        // Counts down the live particles still to be moved, so the scan can end before slot 99.
        int remaining = activeCount;
        for (int i = 0; i < 100; i++) {
            // Life is decremented in every slot, live or not. A slot reaching zero is freed
            // without moving and does not count against remaining.
            if (--life[i] == 0) {
                kill(i);
            } else if (alive[i]) {
                if (type[i] >= 1000) {
                    // Moves first, then accelerates, with speed capped at 5. Starting from -5, the
                    // particle rises 15 pixels over five updates and then falls, at 5 pixels per
                    // update from the eleventh.
                    yPos[i] += ySpeed[i];
                    if (++ySpeed[i] > 5) {
                        ySpeed[i] = 5;
                    }
                    if (yPos[i] > round.screenHeight + 30) {
                        kill(i);
                    }
                } else {
                    switch (type[i]) {
                        case 0:
                            // Dividing by 3 slows the motion, and integer division truncates
                            // toward zero. For example, speed -2 moves 0 and speed -9 moves 3 up.
                            yPos[i] += ySpeed[i] / 3;
                            ySpeed[i]++;
                            if (yPos[i] > round.screenHeight + 30) {
                                kill(i);
                            }
                            break;
                        case 1:
                            // Straight-line motion. It is freed beyond 30 pixels past any screen
                            // edge.
                            xPos[i] += xSpeed[i];
                            yPos[i] += ySpeed[i];
                            if (xPos[i] < -30 || xPos[i] > round.screenWidth + 30 || yPos[i] < -30 || yPos[i] > round.screenHeight + 30) {
                                kill(i);
                            }
                            break;
                        case 2:
                            xPos[i] += xSpeed[i];
                            // The top edge is not checked because gravity always brings the
                            // particle back down.
                            yPos[i] += ySpeed[i] / 4;
                            ySpeed[i]++;
                            if (xPos[i] < -30 || xPos[i] > round.screenWidth + 30 || yPos[i] > round.screenHeight + 30) {
                                kill(i);
                            }
                            break;
                        case 3:
                            yPos[i] += ySpeed[i] / 3;
                            ySpeed[i]++;
                            if (yPos[i] > round.screenHeight + 30) {
                                kill(i);
                            }
                            break;
                        case 4:
                            xPos[i] += xSpeed[i];
                            yPos[i] += ySpeed[i];
                            if (xPos[i] < -30 || xPos[i] > round.screenWidth + 30 || yPos[i] < -30 || yPos[i] > round.screenHeight + 30) {
                                kill(i);
                            }
                            break;
                        case 5:
                            xPos[i] += xSpeed[i];
                            yPos[i] += ySpeed[i] / 4;
                            ySpeed[i]++;
                            if (xPos[i] < -30 || xPos[i] > round.screenWidth + 30 || yPos[i] > round.screenHeight + 30) {
                                kill(i);
                            }
                            break;
                        case 6:
                            xPos[i] += xSpeed[i];
                            yPos[i] += ySpeed[i];
                            if (xPos[i] < -30 || xPos[i] > round.screenWidth + 30 || yPos[i] < -30 || yPos[i] > round.screenHeight + 30) {
                                kill(i);
                            }
                            break;
                        case 7:
                            xPos[i] += xSpeed[i];
                            yPos[i] += ySpeed[i] / 4;
                            ySpeed[i]++;
                            if (xPos[i] < -30 || xPos[i] > round.screenWidth + 30 || yPos[i] > round.screenHeight + 30) {
                                kill(i);
                            }
                            break;
                    }
                }
                // Stops once every particle that was live at the start has been handled, skipping
                // the rest of the slots.
                if (--remaining == 0) {
                    return;
                }
            }
        }
    }
}
