/*
 * Runs a rhythm event: beats carrying a digit 1 to 9 scroll past the screen centre at a fixed
 * speed, and pressing the matching digit key scores by how close the beat was. paintBeats records
 * which beat is nearest the centre each frame, handleKey judges a press against the values from
 * the paint before, and updatePlay marks beats that went by unhit. Consecutive hits grow a combo
 * that changes the player's pose and builds a bonus, which commitCombo stages and paintScore shows
 * briefly before adding it to the score. After the last beat the scroll eases to a stop over four
 * seconds.
 */
package fensaro;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.Audio;
import fensaro.mengine.Sprite;
import fensaro.mengine.Util;
import javax.microedition.lcdui.Graphics;

public class TimingScreen extends GameScreen {

    /**
     * Indices 0 to 30 with values rising from 0 to 10000, used as a quarter sine curve scaled by
     * 10000.
     */
    private static final int[] sineTable = {0, 523, 1045, 1564, 2079, 2588, 3090, 3584, 4067, 4540, 5000, 5446, 5878, 6293, 6691, 7071, 7431, 7771, 8090, 8387, 8660, 8910, 9135, 9336, 9511, 9659, 9781, 9877, 9945, 9986, 10000};
    /**
     * World scroll position; beat i is centred when scrollX reaches i*45 + 45, and play stops at
     * 3578.
     */
    private int scrollX = 0;
    private int prevScrollX = 0;
    /**
     * Digit each beat expects, 1 to 9; 10 marks the final beat, which no key can hit.
     */
    private int[] beatValues = new int[80];
    /**
     * 0 pending, 1 missed, 2 to 4 hit, with a grade that rises with accuracy.
     */
    private int[] beatState = new int[80];
    /**
     * Scroll speed in world units per second.
     */
    private int scrollSpeed2 = 55;
    private int scrollRemainder = 0;
    /**
     * Beat nearest the centre in the latest paint; prevBeat and prevNearestDist keep the values
     * from the paint before it.
     */
    private int currentBeat;
    private int nearestDist;
    /**
     * Beat at which the bonus in lastScore was staged; the bonus stays on screen until two beats
     * later.
     */
    private int lastComboBeat;
    private int prevBeat;
    private long startTime;
    private int centerY;
    private int score;
    private int combo;
    /**
     * Bonus gathered during the current run of hits; hitCount is the length of the run so far.
     */
    private int pendingScore;
    private int hitCount;
    private int lastScore;
    private int prevNearestDist;
    /**
     * Player pose from the last key press: 0 after a miss, otherwise 1 to 4, alternating with beat
     * parity.
     */
    private int phase = 0;
    private Sprite playerSprite;
    private Sprite indicatorSprite;
    private Sprite bonusSprite;
    private Sprite backgroundSprite;
    private Sprite groundSprite;
    private Sprite markerSprite;
    private Sprite beatSprite;
    private Sprite failSprite;
    private Sprite noteSprite;

    protected void configure() {
        titleText = 145;
        instructionsText = 146;
        goSound = Game.timingSound;
        Audio.prefetch(Game.timingSound);
        soundEnabled = true;
        GameScreen.timingMusic = true;
    }

    public TimingScreen() {
        playerSprite = Game.getSprite(39);
        indicatorSprite = Game.getSprite(45);
        bonusSprite = Game.getSprite(44);
        backgroundSprite = Game.getSprite(40);
        groundSprite = Game.getSprite(41);
        markerSprite = Game.getSprite(42);
        beatSprite = Game.getSprite(43);
        noteSprite = Game.getSprite(46);
        failSprite = Game.getSprite(47);
        // The beat row sits 78/208 of the way down the screen.
        centerY = screenHeight * 78 / 208;
        phase = 0;
        for (int i = 0; i < beatValues.length; i++) {
            // Math.abs of nextInt() % 9 is 0 to 8, giving values 1 to 9.
            beatValues[i] = Math.abs(Util.random.nextInt() % 9) + 1;
            beatState[i] = 0;
        }
        beatValues[beatValues.length - 1] = 10;
        setState(0);
    }

    protected void onPause() {
    }

    public void paintScene(Graphics graphics) {
        paintBackground(graphics);
        if (!paused) {
            paintIndicators(graphics);
            paintBeats(graphics);
            paintMarker(graphics);
        }
        paintScore(graphics);
    }

    private void paintBackground(Graphics graphics) {
        // Ground sprite along the bottom, a dark fill above it with two bands near its foot, then
        // the background sprite over the top.
        int groundTop = screenHeight - groundSprite.height;
        groundSprite.setPosition(0, groundTop);
        groundSprite.paint(graphics);
        graphics.setColor(8, 63, 8);
        graphics.fillRect(0, 0, screenWidth, groundTop);
        graphics.setColor(57, 103, 57);
        graphics.fillRect(0, groundTop * 12 / 14 - 1, screenWidth, groundTop / 14 + 1);
        graphics.setColor(54, 17, 1);
        graphics.fillRect(0, groundTop * 13 / 14, screenWidth, groundTop / 14);
        backgroundSprite.setPosition(0, 0);
        backgroundSprite.paint(graphics);
    }

    private void paintIndicators(Graphics graphics) {
        // level is combo/5: 0 below 5 hits, 4 or more from 20 hits.
        final int level = combo * 4 / 20;
        int pose = 0;
        int leftFrame = -1;
        int rightFrame = -1;
        // In play the pose follows phase. After the end, a nonzero phase alternates each beat
        // between 1 and 2, or between 3 and 4 when phase was 3 or more.
        if (state == 3 && currentBeat >= 0) {
            pose = phase;
        } else if (state == 4 || state == 5) {
            if (phase == 0) {
                pose = 0;
            } else {
                pose = (phase % 2 + currentBeat) % 2 + ((phase < 3) ? 1 : 3);
            }
        }
        // From combo 5 both side indicators appear and swap frames with pose parity; from level 3
        // one of them switches to frame 0 or 1.
        if (level > 0) {
            if (pose % 2 == 0) {
                leftFrame = ((level > 2) ? 0 : 2);
                rightFrame = 3;
            } else {
                leftFrame = 2;
                rightFrame = ((level > 2) ? 1 : 3);
            }
        }
        int frame = 0;
        // From combo 20 the bonus sprite cycles through five frames by beat.
        if (level > 3) {
            frame = currentBeat % 5;
        }
        playerSprite.setFrame(pose);
        playerSprite.setPosition((screenWidth - playerSprite.width) / 2, screenHeight * 11 / 26);
        playerSprite.paint(graphics);
        // Per-pose attachment offsets are stored as (dx, dy) byte pairs in the data block
        if (leftFrame != -1) {
            final int offset = Util.readInt(GameCanvas.data, 1110, 1);
            final byte dx = GameCanvas.data[offset + pose * 2];
            final byte dy = GameCanvas.data[offset + pose * 2 + 1];
            indicatorSprite.setFrame(leftFrame);
            indicatorSprite.setPosition(dx + playerSprite.x, dy + playerSprite.y);
            indicatorSprite.paint(graphics);
        }
        if (rightFrame != -1) {
            final int offset2 = Util.readInt(GameCanvas.data, 1110, 2);
            final byte dx2 = GameCanvas.data[offset2 + pose * 2];
            final byte dy2 = GameCanvas.data[offset2 + pose * 2 + 1];
            indicatorSprite.setFrame(rightFrame);
            indicatorSprite.setPosition(dx2 + playerSprite.x, dy2 + playerSprite.y);
            indicatorSprite.paint(graphics);
        }
        // The bonus sprite is always drawn at its own offset, using frame 0 until combo 20.
        final int offset3 = Util.readInt(GameCanvas.data, 1110, 0);
        final byte dx3 = GameCanvas.data[offset3 + pose * 2];
        final byte dy3 = GameCanvas.data[offset3 + pose * 2 + 1];
        bonusSprite.setFrame(frame);
        bonusSprite.setPosition(dx3 + playerSprite.x, dy3 + playerSprite.y);
        bonusSprite.paint(graphics);
    }

    private void paintBeats(Graphics graphics) {
        // Beats are 45 units apart and left is the world x at the screen's left edge. Example:
        // scrollX 500 on a 240-wide screen gives left 335, drawing starts with beat 7 at x -20,
        // and beat 10 lands at 115.
        final int left = scrollX - screenWidth / 2 - 45;
        final int firstBeat = left / 45;
        int lastBeat = (left + screenWidth) / 45 + 1;
        if (lastBeat >= beatValues.length) {
            lastBeat = beatValues.length - 1;
        }
        prevBeat = currentBeat;
        prevNearestDist = nearestDist;
        nearestDist = 200;
        currentBeat = firstBeat;
        int beatX = -(left % 45);
        for (int i = firstBeat; i <= lastBeat; ++i) {
            // Track the beat closest to the screen centre
            final int abs = Math.abs(screenWidth / 2 - scrollX + prevScrollX - beatX);
            // The centre test subtracts the last frame's scroll step from the beat's screen x; on
            // a tie the earlier beat is kept.
            if (nearestDist > abs) {
                nearestDist = abs;
                currentBeat = i;
            }
            if (i >= 0) {
                // Hit beats show a note in their grade's frame, missed ones the fail sprite with
                // their digit, and pending ones their digit unless they are the end marker.
                if (beatState[i] >= 2) {
                    noteSprite.setFrame(beatState[i] - 2);
                    noteSprite.setPosition(beatX - noteSprite.width / 2, centerY - noteSprite.height / 2);
                    noteSprite.paint(graphics);
                } else if (beatState[i] == 1) {
                    failSprite.setPosition(beatX - beatSprite.width / 2, centerY - beatSprite.height / 2);
                    failSprite.setFrame(beatValues[i]);
                    failSprite.paint(graphics);
                } else if (beatValues[i] < 10) {
                    beatSprite.setPosition(beatX - beatSprite.width / 2, centerY - beatSprite.height / 2);
                    beatSprite.setFrame(beatValues[i]);
                    beatSprite.paint(graphics);
                }
            }
            beatX += 45;
        }
    }

    private void paintMarker(Graphics graphics) {
        if (state != 5 && state != 4) {
            final int baseY = centerY - beatSprite.height / 2 - markerSprite.height / 2;
            // The marker bounces once per beat along a sine curve
            final int angle = (Math.abs(180 * ((scrollX + 22 + 2) % 45) / 45 - 90) + 1) / 3;
            markerSprite.setPosition((screenWidth - markerSprite.width) / 2, baseY - sineTable[angle] * 20 / 10000 - markerSprite.height / 2);
            markerSprite.paint(graphics);
        }
    }

    private void paintScore(Graphics graphics) {
        // The score is written as four ASCII digits into the shared text buffer and drawn at the
        // top right.
        if (state == 3 || state == 4 || state == 5) {
            final int scoreText = Game.getTextOffset(37);
            final int bonusText = Game.getTextOffset(38);
            GameCanvas.data[scoreText + 0] = (byte) (48 + score / 1000);
            GameCanvas.data[scoreText + 1] = (byte) (48 + score % 1000 / 100);
            GameCanvas.data[scoreText + 2] = (byte) (48 + score % 100 / 10);
            GameCanvas.data[scoreText + 3] = (byte) (48 + score % 10);
            Util.setFont(0);
            final int scoreWidth = Util.getStringWidth(GameCanvas.data, scoreText);
            final int fontHeight = Util.getFontHeight(0);
            Util.drawString(graphics, GameCanvas.data, scoreText, screenWidth - scoreWidth - 5, 1, 0, Graphics.TOP | Graphics.LEFT);
            // Nothing staged means there is no bonus line.
            if (lastComboBeat == 0 || lastScore == 0) {
                return;
            }
            // The combo bonus is shown briefly, then added to the score
            if (currentBeat > lastComboBeat + 1 || state == 5) {
                // The bonus joins the score inside this paint call, two beats after it was staged
                // or once state 5 is reached.
                score += lastScore;
                lastScore = 0;
                return;
            }
            Util.setFont(2);
            // Bonus text is a leading sign, up to four digits with the leading places blanked
            // below 1000 and below 100, and a 0 terminator.
            GameCanvas.data[bonusText + 0] = 43;
            if (lastScore >= 1000) {
                GameCanvas.data[bonusText + 1] = (byte) (48 + lastScore % 10000 / 1000);
            } else {
                GameCanvas.data[bonusText + 1] = 32;
            }
            if (lastScore >= 100) {
                GameCanvas.data[bonusText + 2] = (byte) (48 + lastScore % 1000 / 100);
            } else {
                GameCanvas.data[bonusText + 2] = 32;
            }
            GameCanvas.data[bonusText + 3] = (byte) (48 + lastScore % 100 / 10);
            GameCanvas.data[bonusText + 4] = (byte) (48 + lastScore % 10);
            GameCanvas.data[bonusText + 5] = 0;
            final int bonusWidth = Util.getStringWidth(GameCanvas.data, bonusText);
            Util.drawString(graphics, GameCanvas.data, bonusText, screenWidth - bonusWidth - 5, fontHeight + 1, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Uses the same state-to-label mapping as the field event.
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

    protected void handleKey(int key) {
        // Judges a press against the beat that was nearest in the paint before the latest one; the
        // end marker and beats already judged ignore keys.
        if (prevBeat < 0 || prevBeat >= beatValues.length || beatValues[prevBeat] == 10) {
            return;
        }
        if (beatState[prevBeat] != 0) {
            return;
        }
        if (key == GameScreen.digitKeys[beatValues[prevBeat]] && beatState[prevBeat] == 0) {
            // Points depend on how close to the centre the beat was hit
            final int accuracy = prevNearestDist * 30 * 2 / 45;
            final int quality = sineTable[30 - accuracy];
            score += quality * 10 / 10000;
            // Each hit adds the run length before it, so five straight hits stage 0+1+2+3+4 = 10.
            pendingScore += hitCount;
            ++hitCount;
            ++combo;
            beatState[prevBeat] = 2 + (quality * 3 / 10001);
            final int level = combo * 4 / 20;
            // Pose alternates between 1 and 2 by beat parity, or between 3 and 4 once combo
            // reaches 10.
            phase = prevBeat % 2 + ((level > 1) ? 3 : 1);
        } else if (key != 4194304 && key != 16777216 && key != 8388608) {
            phase = 0;
            beatState[prevBeat] = 1;
            commitCombo();
            combo /= 2;
        }
    }

    /**
     * Stages the run bonus for display only when it is nonzero, so a single-hit run shows nothing,
     * and always starts a new run.
     */
    private void commitCombo() {
        if (pendingScore != 0) {
            lastScore = pendingScore;
            lastComboBeat = currentBeat;
            pendingScore = 0;
        }
        hitCount = 0;
    }

    protected void updatePlay() {
        prevScrollX = scrollX;
        // Same fixed-point step as elsewhere: the thousandths left over from each frame carry into
        // the next.
        scrollX += (scrollSpeed2 * GameCanvas.frameMs + scrollRemainder) / 1000;
        scrollRemainder = (scrollSpeed2 * GameCanvas.frameMs + scrollRemainder) % 1000;
        // Reaching 3578 freezes the scroll, ends play and stages any pending bonus.
        if (scrollX > 3578) {
            scrollX = 3578;
            setState(4);
            commitCombo();
        }
        // A beat that scrolled past untouched counts as missed
        if (currentBeat - 1 >= 0 && beatState[currentBeat - 1] == 0) {
            beatState[currentBeat - 1] = 1;
            commitCombo();
        }
    }

    protected void updateResults() {
        final long currentTimeMillis = System.currentTimeMillis();
        // startTime 0 means the slowdown has not begun, so the first call records the clock.
        if (startTime == 0) {
            startTime = currentTimeMillis;
        }
        final int elapsed = (int) (currentTimeMillis - startTime);
        // Speed falls linearly from 55 to 0 over 4000 ms; at 2000 ms, slowdown/4000 is 27 units
        // per second.
        final int slowdown = scrollSpeed2 * (4000 - elapsed);
        if (elapsed >= 4000) {
            setState(5);
        } else {
            scrollX += (slowdown / 4000 * GameCanvas.frameMs + scrollRemainder) / 1000;
            scrollRemainder = (slowdown / 4000 * GameCanvas.frameMs + scrollRemainder) % 1000;
        }
    }

    protected void updateEnded() {
    }

    public int getResult() {
        return score;
    }
}
