/*
 * Runs a side-scrolling sprint event. updatePlay advances a world position from a speed that key
 * presses raise and time wears down, judges each roadside sign by whether a jump is mid-air as the
 * runner passes it, and recycles nine parallax scenery objects once they leave the screen.
 * paintScene then draws the sky, scenery in depth order, track, signs, finish, flying effects, the
 * runner and an elapsed-time clock, all from that shared state. Time, speed, scenery and effect
 * movement use integers with thousandth remainders carried between frames, and the elapsed time
 * cut to tenths of a second is the result.
 */
package fensaro;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.Sprite;
import fensaro.mengine.Util;
import javax.microedition.lcdui.Graphics;

public class FieldScreen extends GameScreen {

    /**
     * Bounds for the scenery speed divisors: the nearest objects divide the runner speed by about
     * 2, those at the horizon by about 20.
     */
    private int minDistance = 2;
    private int maxDistance = 20;
    private Sprite trackSprite;
    private Sprite signSprite;
    private Sprite runnerSprite;
    private Sprite grassSprite;
    private Sprite clockSprite;
    private Sprite bulletSprite;
    private Sprite finishSprite;
    private Sprite[] animalSprites;
    /**
     * Per scenery object: x, y, speed divisor and carried remainder in thousandths; objects 0-2,
     * 3-5 and 6-8 use animal sprites 0, 1 and 2.
     */
    private int[][] objectState;
    /**
     * Object indices in paint order, kept sorted by bottom edge so nearer objects are painted
     * later and appear on top.
     */
    private int[] zOrder;
    // Per effect: frame, x, speed, start time, start x
    private int[][] effectState;
    /**
     * World scroll position of the runner; signs sit every 57 units and the race ends once it
     * passes 5700.
     */
    private int time = 0;
    /**
     * Per 57-unit track cell: 1 plain, 2 the plain cell just before a sign, 10 a sign, 11 the
     * finish.
     */
    private int[] cellTypes;
    /**
     * Per cell: 0 not yet judged, 1 sign cleared, 2 sign failed.
     */
    private int[] cellResults;
    private boolean signLit;
    /**
     * Value of time when the current jump began, or 0 when no jump is running.
     */
    private int effectStart;
    private int horizonY;
    private int trackY;
    /**
     * Thousandths carried between frames by the fixed-point updates of time and speed, so slow
     * rates still add up.
     */
    private int timeRemainder = 0;
    private int speedRemainder = 0;
    /**
     * Runner speed in world units per second; starts at 60, is floored at 50 by updatePlay and
     * grows by 7 per sprint key press.
     */
    private int speed = 60;
    private int prevTime = 0;
    /**
     * Milliseconds of play, shown by the clock and returned as the result.
     */
    private int elapsedMs = 0;
    /**
     * Cleared when the first sign is judged, so the music is stopped only once.
     */
    private boolean firstTick;

    /**
     * The field event uses the cue sound for both cue and start, and switches off the timing-music
     * mode.
     */
    protected void configure() {
        titleText = 142;
        instructionsText = 143;
        GameScreen.timingMusic = false;
        cueSound = Game.fieldCueSound;
        startSound = Game.fieldCueSound;
        goSound = Game.fieldSound;
    }

    public FieldScreen() {
        firstTick = true;
        cellTypes = new int[100];
        cellResults = new int[100];
        trackSprite = Game.getSprite(21);
        signSprite = Game.getSprite(20);
        runnerSprite = Game.getSprite(23);
        grassSprite = Game.getSprite(27);
        clockSprite = Game.getSprite(16);
        bulletSprite = Game.getSprite(28);
        finishSprite = Game.getSprite(22);
        animalSprites = new Sprite[3];
        animalSprites[0] = Game.getSprite(24);
        animalSprites[1] = Game.getSprite(25);
        animalSprites[2] = Game.getSprite(26);
        // Lay out the track in blocks of five cells, four plain then a sign, retagging the cell
        // before each sign as 2; signs land on indices 4, 9, 14 and so on.
        int count = 0;
        for (int i = 0; i < cellTypes.length; ++i) {
            if (count < 4) {
                cellTypes[i] = 1;
                ++count;
            } else {
                cellTypes[i] = 10;
                count = 0;
                cellTypes[i - 1] = 2;
            }
            cellResults[i] = 0;
        }
        horizonY = screenHeight / 4;
        trackY = screenHeight * 3 / 5 + trackSprite.height / 2;
        // The last two cells become a plain cell and the finish, replacing the sign the pattern
        // put at index 99.
        cellTypes[cellTypes.length - 2] = 1;
        cellTypes[cellTypes.length - 1] = 11;
        objectState = new int[9][4];
        zOrder = new int[9];
        // Start from the identity draw order and distinct y values before the objects are
        // scattered.
        for (int j = 0; j < 9; ++j) {
            zOrder[j] = j;
            objectState[j][1] = j;
        }
        // First placement may put objects anywhere across the screen, not only beyond its right
        // edge.
        for (int k = 0; k < 9; ++k) {
            placeObject(k, true);
        }
        effectState = new int[4][5];
        resetEffects();
        setState(0);
    }

    private void resetEffects() {
        for (int i = 0; i < 4; ++i) {
            // Random frame 0 to 3; an x of -1000 marks the slot as free.
            effectState[i][0] = Math.abs(Util.random.nextInt() % 4);
            effectState[i][1] = -1000;
            effectState[i][2] = 0;
            effectState[i][3] = 0;
            effectState[i][4] = -1000;
        }
    }

    protected void onPause() {
        resetEffects();
    }

    /**
     * Gives an object a random position, a depth-based speed divisor and a zero remainder, then
     * moves it to its sorted place in zOrder.
     */
    private void placeObject(final int index, final boolean anywhere) {
        if (anywhere) {
            // x runs from minus the sprite width to just inside the right edge, so the object may
            // start partly visible.
            objectState[index][0] = Math.abs(Util.random.nextInt() % (screenWidth + animalSprites[index / 3].width)) - animalSprites[index / 3].width;
        } else {
            // Otherwise x lies within a quarter screen width beyond the right edge, so the object
            // scrolls in.
            objectState[index][0] = Math.abs(Util.random.nextInt() % (screenWidth / 4)) + screenWidth;
        }
        // Depth spans two thirds of the ground between horizon and track; abs*abs is at most 32767
        // squared, which fits in an int.
        final int range = (trackY - horizonY) * 2 / 3;
        final int abs = Math.abs(Util.random.nextInt() & 0x7FFF);
        final int depth = abs * abs % range;
        objectState[index][1] = depth + horizonY - animalSprites[index / 3].height + 5;
        // Objects further away move more slowly
        final int step = (maxDistance - minDistance) * 10000 / range;
        objectState[index][2] = step * (range - depth) / 10000 + minDistance;
        objectState[index][3] = 0;
        // Re-insert the object into the draw order, sorted by its bottom edge
        int oldSlot = -1;
        for (int j = 0; j < 9; ++j) {
            if (zOrder[j] == index) {
                oldSlot = j;
                break;
            }
        }
        for (int k = oldSlot; k < 8; ++k) {
            zOrder[k] = zOrder[k + 1];
        }
        int newSlot = -1;
        final int bottom = objectState[index][1] + animalSprites[index / 3].height;
        // Among the eight remaining entries, insert between the first neighbouring pair whose
        // bottoms bracket the new bottom; otherwise go first if the object is above every other
        // one, or last if it is below every other one.
        for (int m = 0; m < 7; ++m) {
            if (objectState[zOrder[m]][1] + animalSprites[zOrder[m] / 3].height <= bottom && objectState[zOrder[m + 1]][1] + animalSprites[zOrder[m + 1] / 3].height >= bottom) {
                newSlot = m + 1;
                break;
            }
        }
        if (newSlot == -1) {
            if (objectState[zOrder[0]][1] + animalSprites[zOrder[0] / 3].height >= bottom) {
                newSlot = 0;
            } else if (objectState[zOrder[7]][1] + animalSprites[zOrder[7] / 3].height <= bottom) {
                newSlot = 8;
            }
        }
        for (int m = 8; m > newSlot; --m) {
            zOrder[m] = zOrder[m - 1];
        }
        zOrder[newSlot] = index;
    }

    public void paintScene(final Graphics graphics) {
        // Paint order sets the overlap: scenery behind the track, runner hidden while paused,
        // clock on top.
        paintSky(graphics);
        paintObjects(graphics);
        paintTrack(graphics);
        if (!paused) {
            paintRunner(graphics);
        }
        paintTimer(graphics);
    }

    private void paintSky(final Graphics graphics) {
        graphics.setColor(69, 177, 233);
        graphics.fillRect(0, 0, screenWidth, horizonY);
        graphics.setColor(33, 153, 53);
        graphics.fillRect(0, horizonY, screenWidth, screenHeight - horizonY);
        // Grass along the horizon scrolls at one hundredth of the world speed, starting within one
        // tile to the left so the row has no gaps.
        for (int i = -(time / 100 % grassSprite.width); i < screenWidth; i += grassSprite.width) {
            grassSprite.setPosition(i, horizonY - grassSprite.height);
            grassSprite.paint(graphics);
        }
    }

    private void paintObjects(final Graphics graphics) {
        for (int i = 0; i < 9; ++i) {
            final int index = zOrder[i];
            animalSprites[index / 3].setPosition(objectState[index][0], objectState[index][1]);
            animalSprites[index / 3].paint(graphics);
        }
    }

    private void paintTrack(final Graphics graphics) {
        for (int i = -(time + 18 % trackSprite.width); i < screenWidth; i += trackSprite.width) {
            trackSprite.setPosition(i, trackY);
            trackSprite.paint(graphics);
        }
        // World x at the screen's left edge, which puts world x time - 15 at the screen centre.
        // Example: time 600 on a 240-wide screen gives left 465, first cell 8 drawn at x -9 and
        // cell 9 at 48.
        final int left = time - screenWidth / 2 - 15;
        final int firstCell = left / 57;
        int lastCell = (left + screenWidth) / 57;
        if (lastCell >= cellTypes.length) {
            lastCell = cellTypes.length - 1;
        }
        int cellX = -(left % 57);
        for (int j = firstCell; cellX < screenWidth && j <= lastCell; ++j, cellX += 57) {
            // Cells before the start of the track have negative indices and are skipped.
            if (j >= 0) {
                if (cellTypes[j] == 10) {
                    // A sign shows its lit frame until it has been failed.
                    if (cellResults[j] != 2) {
                        signSprite.setFrame(0);
                        signLit = true;
                    } else {
                        signSprite.setFrame(1);
                        signLit = false;
                    }
                    signSprite.setPosition(cellX - signSprite.width / 2, trackSprite.y + trackSprite.height - signSprite.height);
                    signSprite.paint(graphics);
                } else if (cellTypes[j] == 11) {
                    finishSprite.setPosition(cellX - finishSprite.width / 2 + 15, trackSprite.y + (trackSprite.height - finishSprite.height) / 2);
                    finishSprite.paint(graphics);
                }
            }
        }
        for (int k = 0; k < 4; ++k) {
            // Effects are placed in world coordinates at the runner's mid height and freed once
            // they are wholly past the left edge.
            if (effectState[k][1] > -1000) {
                if (effectState[k][1] - left < -bulletSprite.width) {
                    effectState[k][1] = -1000;
                } else {
                    bulletSprite.setFrame(effectState[k][0]);
                    bulletSprite.setPosition(effectState[k][1] - left, runnerSprite.y + runnerSprite.height / 2);
                    bulletSprite.paint(graphics);
                }
            }
        }
    }

    /**
     * Picks the runner frame from jump progress or from the state, and during a jump also launches
     * the effects.
     */
    private void paintRunner(final Graphics graphics) {
        int frame = -1;
        if (effectStart != 0) {
            // A jump lasts 75 time units and steps through frames 3, 4 and 5; when it ends,
            // effectStart is cleared so handleKey can start another.
            frame = (time - effectStart) * 3 / 75 + 3;
            if (time - effectStart >= 75) {
                frame = 5;
                effectStart = 0;
            } else {
                // Spawn one effect for each quarter of the jump
                final int slot = (time - effectStart) * 4 / 75;
                // Slots 0 to 3 each launch once per jump at the screen centre, recording half the
                // current speed, the start clock time and the start x for updatePlay.
                if (effectState[slot][1] <= -1000) {
                    final int left = time - screenWidth / 2 - 15;
                    effectState[slot][0] = Math.abs(Util.random.nextInt() % 4);
                    effectState[slot][1] = left + screenWidth / 2 - bulletSprite.width / 2;
                    effectState[slot][2] = speed / 2;
                    effectState[slot][3] = (int) System.currentTimeMillis();
                    effectState[slot][4] = effectState[slot][1];
                }
            }
        } else if (state == 1 || state == 0) {
            frame = 0;
        } else if (state == 2) {
            frame = 1;
        } else if (state == 5 || state == 4) {
            frame = 0;
        } else {
            // Running cycles frames 0, 1 and 2, each lasting 20 time units.
            frame = time % 60 / 20;
            if (frame >= 3) {
                frame = 2;
            }
        }
        final int baseY = trackSprite.y + trackSprite.height / 2 - runnerSprite.height;
        // time/20 % 3 runs 0, 1, 2, so bob is 0, -1, 0, a one-pixel lift on the middle step.
        final int bob = Math.abs(time / 20 % 3 - 1) - 1;
        runnerSprite.setFrame(frame);
        runnerSprite.setPosition((screenWidth - runnerSprite.width) / 2, baseY + bob);
        runnerSprite.paint(graphics);
    }

    /**
     * Writes digits into the shared text buffer at positions 0, 2, 3 and 5, then draws the text to
     * the left of a clock icon in the top right corner.
     */
    private void paintTimer(final Graphics graphics) {
        if (state == 3 || state == 4 || state == 5) {
            final int timeText = Game.getTextOffset(27);
            // Example: 83456 ms gives minutes 1, seconds 23 and tenths 4; minutes wrap after 9.
            final int minutes = elapsedMs / 60000 % 10;
            final int seconds = elapsedMs % 60000 / 1000;
            final int tenths = elapsedMs % 1000 / 100;
            GameCanvas.data[timeText + 0] = (byte) (48 + minutes);
            GameCanvas.data[timeText + 2] = (byte) (48 + seconds / 10);
            GameCanvas.data[timeText + 3] = (byte) (48 + seconds % 10);
            GameCanvas.data[timeText + 5] = (byte) (48 + tenths);
            Util.setFont(0);
            final int textWidth = Util.getStringWidth(GameCanvas.data, timeText);
            final int fontHeight = Util.getFontHeight(0);
            // Icon and text are centred on one row whose height is the taller of the two.
            final int centerY = Math.max(fontHeight, clockSprite.height) / 2;
            clockSprite.setPosition(screenWidth - clockSprite.width - 1, centerY - clockSprite.height / 2);
            clockSprite.paint(graphics);
            Util.drawString(graphics, GameCanvas.data, timeText, clockSprite.x - textWidth - 5, centerY - fontHeight / 2, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows a full-width label for the current state; in state 3 only until stateDuration has
     * passed, and none for unlisted states.
     */
    protected void buildButtons() {
        int textId = -1;
        panels[0] = null;
        panels[1] = null;
        if (state == 0) {
            textId = 128;
        } else if (state == 1) {
            textId = 129;
        } else if (state == 2) {
            textId = 130;
        } else if (state == 3 && stateTime < stateDuration) {
            textId = 131;
        } else if (state == 4) {
            textId = 132;
        } else if (state == 5) {
            textId = 127;
        }
        if (textId != -1) {
            panels[0] = new OptionMenu();
            panels[0].setLabel(textId, 0, -1, -1, screenWidth, false);
        }
    }

    protected void updateButtons() {
    }

    protected void handleKey(final int key) {
        // The digitKeys[2] key starts a jump only when none is running; the digitKeys[1] key adds
        // 7 to speed on every press.
        if (key == GameScreen.digitKeys[2]) {
            if (effectStart == 0) {
                effectStart = time;
            }
        }
        if (key == GameScreen.digitKeys[1]) {
            speed += 7;
        }
    }

    protected void updatePlay() {
        prevTime = time;
        // Fixed-point step: with speed 67 and 50 ms frames, 3350 gives 3 units and keeps 350, the
        // next frame's 3700 gives 3 more, and the third frame gives 4.
        time += (speed * GameCanvas.frameMs + timeRemainder) / 1000;
        timeRemainder = (speed * GameCanvas.frameMs + timeRemainder) % 1000;
        for (int i = 0; i < 9; ++i) {
            // Scenery moves at speed divided by its divisor, with the integer division done first;
            // an object fully past the left edge is respawned beyond the right edge.
            objectState[i][0] -= (speed / objectState[i][2] * GameCanvas.frameMs + objectState[i][3]) / 1000;
            objectState[i][3] = (speed / objectState[i][2] * GameCanvas.frameMs + objectState[i][3]) % 1000;
            if (objectState[i][0] < -animalSprites[i / 3].width) {
                placeObject(i, false);
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (effectState[i][1] != -1000) {
                final int age = (int) System.currentTimeMillis() - effectState[i][3];
                // x = start + v*age/2000 - age*age/1000000 with age in ms; with v 30 after 1000 ms
                // that is start + 14.
                effectState[i][1] = effectState[i][4] + effectState[i][2] * age / 2000 - age * age / 1000000;
            }
        }
        // Speed drains by 25 per second; the remainder goes negative because Java's % keeps the
        // dividend's sign. With 50 ms frames this gives -1 and -250, then -1 and -500.
        speed += (-25 * GameCanvas.frameMs + speedRemainder) / 1000;
        speedRemainder = (-25 * GameCanvas.frameMs + speedRemainder) % 1000;
        if (speed < 50) {
            speed = 50;
        }
        elapsedMs += GameCanvas.frameMs;
        // Passing 5700 ends the race with state 4, the music stopped and a finish sound.
        if (time > 5700) {
            setState(4);
            Game.audio.stopMusic();
            Game.audio.playSound(3);
        }
        // time + 28 rounds to the nearest cell. A sign is judged on the first frame after time
        // passes the start of its cell and is skipped after that; sign 4 is checked between time
        // 229 and 256.
        final int cell = (time + 28) / 57;
        if (cell < cellTypes.length && cellTypes[cell] == 10 && cellResults[cell] == 0 && time > cell * 57) {
            if (firstTick) {
                firstTick = false;
                Game.audio.stopMusic();
            }
            // The sign is cleared only while the jump is in mid-air
            final int jumpPhase = (time - effectStart) * 4 / 75;
            // Phases 1 and 2 mean 19 to 56 units since the jump began. With no jump, effectStart
            // is 0, so the phase is time*4/75 and fails once time reaches 57. A fail costs 35
            // speed, still floored at 50.
            if (jumpPhase < 1 || jumpPhase > 2) {
                cellResults[cell] = 2;
                Game.audio.playSound(4);
                speed -= 35;
                if (speed < 50) {
                    speed = 50;
                }
            } else {
                cellResults[cell] = 1;
                Game.audio.playSound(5);
            }
        }
    }

    protected void updateResults() {
        // Results stay up for 2000 ms of state time before moving to state 5.
        if (stateTime > 2000) {
            setState(5);
        }
    }

    protected void updateEnded() {
    }

    public int getResult() {
        // Elapsed time cut to whole tenths, so 83456 becomes 83400.
        return elapsedMs / 100 * 100;
    }
}
