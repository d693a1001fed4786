/*
 * Runs a key-mashing strength game: each press of the current level's digit key pushes power
 * toward 10000, while a drain speed that grows with stage and level pulls it down each frame.
 * Reaching 10000 wins the stage, and dropping below requiredPower() for the level reached loses
 * it. Up to three stages are played in order (the two baseStages, then the constructor's stage),
 * each running intro state 2, play state 3 and results state 4. getResult() reports the progress
 * reached. The figure is a stack of units whose count follows the stage; it rises with power,
 * wobbles by byte pairs read from GameCanvas.data, and is drawn as a scattered pile after a loss.
 */
package fensaro;

import fensaro.mengine.Audio;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.Sprite;
import fensaro.mengine.Util;
import javax.microedition.lcdui.Graphics;

public class PowerScreen extends GameScreen   {
	/**
	 * The two fixed opening stages, which also set the speed range. A stage number sets both the
	 * drain speed and how many units the figure stacks.
	 */
	public static final int baseStages[] = { 15, 37 };
	
	/**
	 * Number of level bands on the gauge: 95 / 5 gives 19 pixels per band.
	 */
	private static int gaugeScale = 5;    

    // -------------------------------------------------------------------------------------

    private static final int[] curveOffsets  = { 50, 50, 34, 19, 8, -3, -12 };
    private static byte bodyOffset = 29;
    private static byte headOffset = 18;
    private static byte armOffset = 42;
    private static byte legOffset = 30;
    /**
     * Horizontal distance of each unit column from the figure's center, in pixels.
     */
    private static byte spread = 40;
    /**
     * Pixels the arms rise at full power: power * 38 / 10000, so 5000 lifts them 19.
     */
    private static byte gaugeFactor = 38;
    /**
     * Vertical step between unit rows, in pixels.
     */
    private static byte rowSpacing = 7;
    private static byte gaugeY = 0;

    // -------------------------------------------------------------------------------------
    
    private Sprite	mBanner1;
    private Sprite	mBanner2;
    private Sprite	mBase;
    private Sprite  mHead;
    private Sprite	mBodyUpper;
    private Sprite	mBodyLower;
    private Sprite	mArmLeft;
    private Sprite	mArmRight;
    private Sprite	mUnit;
    private Sprite	mUnit2;
    private Sprite  mMarkers;

    /**
     * Per-unit horizontal wobble, two entries per row (right, then left), so its 40 entries cover
     * up to 20 rows.
     */
    private int[] mJitter;
	/**
	 * Offsets into GameCanvas.data where two hand tables of byte pairs start; each table ends at a
	 * 127 entry, and the wide table is only picked on the last stage.
	 */
	private int mHandWide;
	private int mHandNarrow;
	
	/**
	 * Current read offsets in those tables, -1 while a hand is idle. handT1 and handT2 are the
	 * times in ms when each hand steps, -1 before first use.
	 */
	private int hand1, hand2;
	private long handT1, handT2;
	/**
	 * Time of the loss, used as the random seed so the pile is laid out the same every frame.
	 */
	private long mTime;
	/**
	 * Drain speeds at stage 15, level 1 and at stage 37, level 5, against which drawCharacter
	 * picks face frames.
	 */
	private int minSpeed;
	private int maxSpeed;
	private int[] stageNums;
    private int stage;

    /**
     * Power drained per second during play, set by computeSpeed().
     */
    private int power = 0; // 0 to 10000
    private int speed;
    /**
     * 0 until power first counts, then 1 to 5 by 2000-wide power band, and 6 at full power. During
     * a stage it only rises; a loss or a new stage resets it.
     */
    private int level = 0;
    private int mKey = 0;
    private boolean won;
    /**
     * Power after the previous counted press. falling is set when power has dropped below it,
     * which switches off the strained face frames.
     */
    private int peakPower;
    private boolean falling;
    /**
     * Time of the last counted press, cleared to 0 when power reaches 0.
     */
    private long mPress;
    /**
     * Direction (-1 or 1) for each hand's wobble, picked when that hand starts a table.
     */
    private int xdir;
    private int ydir;

    // -------------------------------------------------------------------------------------

    protected void configure() {
        // Panels sit at one fifth of the height, timed states last 2500 ms, and a resume plays the
        // field sound.
        titleText = 148;
        instructionsText = 149;
        scrollSpeed = 2;
        stateDuration = 2500;
        panelOffsetNum = 1;
        panelOffsetDen = 5;
        GameScreen.timingMusic = false;
    }

    // -------------------------------------------------------------------------------------
    
    public PowerScreen(int iStage) {
        super();
        
        // init min and max speeds
        level = 1;
        // The speed limits come from the easiest and hardest settings: stage 15, level 1 gives (0
        // + 600) * 5 / 10 = 300, and stage 37, level 5 gives (733 + 600) * 9 / 10 = 1199. Level 0
        // on stage 15 then starts the drain at 600 * 4 / 10 = 240.
        stage = baseStages[0];
        computeSpeed();
        minSpeed = speed;
        level = 5;
        stage = baseStages[1];
        computeSpeed();
        maxSpeed = speed;
        level = 0;
    
        stageNums = new int[3];
        stageNums[0] = baseStages[0];
        stageNums[1] = baseStages[1];
        stageNums[2] = iStage;
        stage = stageNums[0];
        computeSpeed();
        
        mBanner1 = Game.getSprite(29);
        mBanner2 = Game.getSprite(30);
        mBase = Game.getSprite(31);
        mHead = Game.getSprite(32);
        mBodyUpper = Game.getSprite(33);
        mBodyLower = Game.getSprite(34);
        mArmLeft = Game.getSprite(35);
        mArmRight = Game.getSprite(36);
        mUnit2 = Game.getSprite(37);
        mUnit = Game.getSprite(38);
        mMarkers = Game.getSprite(43);
        
        // The first two entries stay 0 so the lowest row never wobbles; each other entry is a
        // small random offset or 0, chosen at random.
        mJitter = new int[40];
        mJitter[0] = 0;
        mJitter[1] = 0;
        for (int i = 2; i < 40; i++) {
        	if ((Util.random.nextInt() % 2) == 0) {
        		mJitter[i] = (Util.random.nextInt() % 5) - 2;
        	}
        	else {
        		mJitter[i] = 0;
        	}
        }
        
        // Two table offsets read from the shared data buffer; pickFrames reads byte pairs from
        // there.
        mHandWide = Util.readInt(GameCanvas.data, 0x0452, 0);
        mHandNarrow = Util.readInt(GameCanvas.data, 0x0452, 1);
        
        // Both hands start idle, with their timers unset.
        hand1 = -1;
        hand2 = -1;
        handT1 = -1;
        handT2 = -1;
        
        // Starts at the stage intro (state 2), skipping the base class's waiting and first intro
        // states; building state 2 also creates the stage number panel.
        setState(2);
    }
    
    // -------------------------------------------------------------------------------------
    
    protected void onPause() {
    }
    
    // -------------------------------------------------------------------------------------
    
    protected void paintScene(Graphics g) {
        // print background
        drawBackground(g);
        
        // draw the character
        if (!paused) {
        	// The figure and gauge are drawn only while unpaused, so only the background shows
        	// behind the pause menu.
        	drawCharacter(g);
        
	        // ----- DRAW POWER GAUGE -----
	        drawGauge(g);
        }
    }
    
    // -------------------------------------------------------------------------------------
    
    private void drawBackground(Graphics g) {
    	// The wall and floor split at 5/8 of the width and 5/6 of the height: a 240 by 320 screen
    	// gives 150 and 266.
    	int bgSplit = (screenWidth * 5) / 8; 
    	int bgSplit2 = (screenHeight * 5) / 6; 

    	// BACKGROUND //

    	// left wall
    	g.setColor(0x65, 0x31, 0x7c);
    	g.fillRect(0, 0, bgSplit, bgSplit2);

    	// right wall
    	g.setColor(0x7F, 0x4A, 0x42);
    	// The right wall starts after the 10 pixel divider drawn below.
    	g.fillRect(bgSplit + 10, 0, screenWidth, bgSplit2);

    	// middle divider
    	g.setColor(0x51, 0x47, 0x48);
    	g.fillRect(bgSplit, 0, 10, bgSplit2);
    	
    	// floor
    	g.setColor(0x59, 0x31, 0x25);
    	g.fillRect(0, bgSplit2, screenWidth, screenHeight);

    	// banners
    	mBanner1.setPosition(0, (bgSplit2 + 10) - mBanner1.height);
    	mBanner1.paint(g);
    	mBanner2.setPosition(screenWidth - mBanner2.width, 0);
    	mBanner2.paint(g);
	}
    
    // -------------------------------------------------------------------------------------
    
    private void drawCharacter(Graphics g) {
    	// determine the animation state based on the power level
    	int aCount = speed - minSpeed;
    	// mBodyUpper's frame (aTopEyes) and mBodyLower's frame (aTopMouth) are chosen from the
    	// state, the win, and how far speed is above minSpeed.
    	int aTopEyes = 0;
    	if (level > 2) {
    		aTopEyes = 1;
    	}    	
    	int aTopMouth = 4;
    	// After a win, the first two stages use lower frame 0 and the last stage uses frames 1 and
    	// 1; after a loss they are 0 and 2.
    	if (state == 4 || state == 5) {
    		if (won) {
    			if (stage == stageNums[0]) {
    				aTopMouth = 0;
    			}
    			else if (stage == stageNums[1]) {
    				aTopMouth = 0;      	
    			}
    			else if (stage == stageNums[2]) {
    				aTopMouth = 1;     	
    				aTopEyes = 1; 				// WOW EYES
    			}
    		}
    		else {
    			aTopEyes = 0;      	
    			aTopMouth = 2;
    		}
    	}
    	else if (!falling || level == 0) {
    		// With maxSpeed 1199, speed 800 gives aCount 500 and 1500 >= 1199, which keeps lower
    		// frame 4. At two thirds of maxSpeed the upper frame is 2, and above maxSpeed the
    		// lower frame is 3. Below a third, the lower frame is 0.
    		if ((aCount * 3) >= maxSpeed && level != 0) {
    			if ((aCount * 3) >= (maxSpeed * 2)) {
    				aTopEyes = 2;    	
    				if (aCount > maxSpeed) {
    					aTopMouth = 3;
    				}
    			}
    		}
    		else {
    			aTopMouth = 0;
    		}
    	}

    	// center the character on screen
    	int aCenterX = (screenWidth / 2) - 10;
    	int aCenterY = screenHeight - mBase.height - 10;
    	
    	// base
    	mBase.setPosition(aCenterX - (mBase.width / 2), aCenterY);
    	mBase.paint(g);

    	// head
    	int aX = aCenterX;
    	int aY = aCenterY - bodyOffset;
    	mHead.setPosition(aX - (mHead.width / 2), aY);
    	mHead.paint(g);
    	
    	// Head, upper body and lower body are stacked downward by fixed offsets.
    	aY += headOffset;
    	
    	// top body
    	mBodyUpper.setFrame(aTopEyes);
    	mBodyUpper.setPosition(aX - (mBodyUpper.width / 2), aY);
    	mBodyUpper.paint(g);
    	
    	aY += armOffset - headOffset;
    	
    	// lower body
    	mBodyLower.setFrame(aTopMouth);
    	mBodyLower.setPosition(aX - (mBodyLower.width / 2), aY);
    	mBodyLower.paint(g);
    	
    	// hands
    	int aFrameY = 0;
    	int aFrameY2 = 0;
    	int aFrameX = 0;
    	int aFrameX2 = 0;
    	
    	// hand animation offsets
    	if (!((state == 4 || state == 5) && !won)) {
        	// pickFrames packs four signed bytes, and the (byte) casts take each low byte in turn.
        	// The low byte moves the right arm and lower right rows, the next byte the upper right
        	// rows, both scaled by ydir; the third byte moves the left arm and lower left rows,
        	// and the top byte the upper left rows, scaled by xdir.
        	int aFrame  = pickFrames(); 
        	aFrameY = (byte)aFrame * ydir;
        	aFrame = aFrame >> 8;
    		aFrameY2 = (byte)aFrame * ydir;
    		aFrame = aFrame >> 8;
    		aFrameX = (byte)aFrame * xdir;
        	aFrameX2 = (byte)(aFrame >> 8) * xdir;
    	}    	
    	
    	// hand growing
    	int aGrow = (power * gaugeFactor) / 10000;

    	// position the hands
    	int aSpread = spread;
    	// The arms rise by aGrow, so the whole stack lifts as power grows.
    	aY =  (aCenterY + legOffset - aGrow);
    	mArmRight.setPosition(aCenterX + aSpread - (mArmRight.width / 2) + aFrameY, aY);
    	mArmLeft.setPosition(aCenterX - aSpread - (mArmLeft.width / 2) + aFrameX, aY);
    	mArmRight.paint(g);
    	mArmLeft.paint(g);
    	
    	// After a loss the pile is drawn and the method returns before the upright stack.
    	if ((state == 4 || state == 5) && !won) {
    		// fallen pile
    		int aNum = stage / 3;
	    	int aStep = mUnit.height / 2;
	    	int aSide = 4;
	    	int aSX = mUnit.width / aSide;
	    	int aElbowOff = aStep / 2;
	    	aX = 0;
	    	int aMaxX = screenWidth;
	    	int aMaxY = screenHeight - (mUnit.height / 2);
	    	int aMinX = 0;
	    	int aMinY = 0;
	    	// fixed seed keeps the pile layout stable between frames
	    	Util.random.setSeed(mTime);
	    	// Lays (stage / 3 - 1) * 2 units, 8 for stage 15. Odd indices go left of the pile's
	    	// left edge and even ones right of its right edge, each nudged at random. Once the
	    	// pile overhangs both screen edges by a unit, a new row starts half a unit higher from
	    	// the center.
	    	for (int i = 0; i < (aNum - 1) * 2; i++) {
	    		// next position
	    		aY = aMaxY + (Util.random.nextInt() % (aElbowOff)) - (mUnit.height / 2);

	    		// special?
	    		if (aMinX <= -mUnit.width && aMaxX >= screenWidth + mUnit.width) {
	    			aX = ((screenWidth - mUnit.width) / 2) + (Util.random.nextInt() % aSX);
	    			aMaxY -= aStep;
	    			aY -= aStep;
	    			aMinX = screenWidth / 2;
	    			aMaxX = screenWidth / 2;
	    		}
	    		else {
	    			if (i % 2 == 1 && aMinX > -mUnit.width) {
	    				aX = aMinX - mUnit.width - (Util.random.nextInt() % aSX);
	    			}
	    			else if (i % 2 == 0 && aMaxX < screenWidth + mUnit.width) {
	    				aX = aMaxX + (Util.random.nextInt() % aSX);
	    			}
	    			else if (aMinX >= 0) {
	    				aX = aMinX - mUnit.width - (Util.random.nextInt() % aSX);
	    			}
	    			else if (aMaxX <= screenWidth) {
	    				aX = aMaxX + (Util.random.nextInt() % aSX);
	    			}
	    		}
		    		
	    		// outer bounds setting
	    		if (aMinX > aX) {
	    			// The pile's outer edges are widened to cover the unit just placed.
	    			aMinX = aX;
	    		}
	    		if (aMaxX < (aX + mUnit.width)) {
	    			aMaxX = aX + mUnit.width;
	    		}

	    		mUnit.setPosition(aX, aY);
	    		mUnit.paint(g);
	    	}
    		return;
    	}
    	
    	// elbows
    	aY += mUnit.height - 16;
    	// stage / 3 - 1 rows per side: 4 for stage 15, 11 for stage 37. Each row uses two jitter
    	// entries.
    	int aNum = stage / 3;
    	aX = 0;
    	int aHalfW = mUnit.width / 2;
    	int aFrameLeft = aFrameX2;
    	int aFrameRight = aFrameY2;

    	// draw them
    	for (int i = 0; i < (aNum - 1); i++) {
    		// The lower half of the rows uses the first offsets and the upper half the second, so
    		// the two halves wobble separately.
    		if (i < ((aNum - 1) / 2)) {
    			aFrameLeft = aFrameX;
    			aFrameRight = aFrameY;
    		}
    		else {
    			aFrameLeft = aFrameX2;
    			aFrameRight = aFrameY2;
    		}
    		// aX stays 0, so both columns stay at plus and minus spread from the center.
    		mUnit.setPosition((aCenterX + aSpread + aX) - aHalfW + mJitter[i * 2] + aFrameRight, aY);
    		mUnit.paint(g);
    		mUnit.setPosition((aCenterX - aSpread - aX) - aHalfW + mJitter[(i * 2) + 1] + aFrameLeft, aY);
    		mUnit.paint(g);
    		aY -= rowSpacing;
    	}

    	// mUnit2 caps each column one rowSpacing above the last row, with the last row's offsets.
    	mUnit2.setPosition((aCenterX + aSpread + aX) - (mUnit2.width / 2) + aFrameRight, aY);
    	mUnit2.paint(g);
    	mUnit2.setPosition((aCenterX - aSpread - aX) - (mUnit2.width / 2) + aFrameLeft, aY);
    	mUnit2.paint(g);
    }

    /**
     * The gauge hangs from half the screen height near the right edge, with 95 pixels of fill;
     * power 5000 fills 95 * 5000 / 10000 = 47 pixels from the bottom.
     */
    private void drawGauge(Graphics g) {
    	int aPad = 11;
    	int aY = GameCanvas.getScreenHeight() / 2;
    	g.setColor(0x808080);
    	g.fillRect(screenWidth - 20 + 3 - 1, aY + 3 - 1, 6, 97);
    	g.setColor(0x5c, 0x5c, 0x5c);
    	g.fillRect(screenWidth - 20 + 3, aY + 3, 4, 95);
    	int aHeight = (power * 95) / 10000;
    	g.setColor(255, 128, 0);
    	g.fillRect(GameCanvas.getScreenWidth() - 20 + 3, aY + 3 + (95 - aHeight), 4, aHeight);

    	// warning indicator
    	int aRequired = requiredPower();
    	// A red tick marks requiredPower(), the loss threshold; it is hidden when there is no
    	// threshold (-1) or power is full.
    	int aHeight2 = (aRequired * 95) / 10000;
    	if ((aRequired != -1) && (power != 10000)) {
    		g.setColor(200, 0, 0);
        	g.fillRect(GameCanvas.getScreenWidth() - 20 + 3, aY + 3 + (95 - aHeight2), 4, 2);    		
    	}
    	
        // mark on gauge
    	if (state == 3) {
    		int aLevel = 1;
    		if (level > 0) {
    			aLevel = level;
    		}

    		int aGaugeHeight = 95;
    		// Marker for the current level's band, with level 0 shown as band 1. Level 3 places it
    		// 19 * 3 + (19 - marker height) / 2 pixels up from the gauge bottom.
    		int aBandHeight = (aGaugeHeight / gaugeScale);
    		int aMarkX = GameCanvas.getScreenWidth() - 20 - mMarkers.width;
    		int aMarkY = aY + 3 + aGaugeHeight - ((aBandHeight * aLevel) + ((aBandHeight - mMarkers.height) / 2));
        	mMarkers.setFrame(aLevel);
        	mMarkers.setPosition(aMarkX, aMarkY + gaugeY);
        	mMarkers.paint(g);    	
    	}
    }

    // -------------------------------------------------------------------------------------
    
    protected void buildButtons() {
    	// find which string to use
    	int aId = -1;
    	
    	// Both panels are cleared first, so states without text show none.
    	panels[0] = null;
    	panels[1] = null;
    	    	
    	if (state == 2) {
    		if (stage == stageNums[0]) {
    			aId = 0x88;
    		}
    		else if (stage == stageNums[1]) {
    			aId = 0x89;
    		}
    		else {
    			aId = 0x8a;
    		}
    		// Writes the stage number as two ASCII characters into the shared text data at text
    		// 140's offset: stage 7 gives '7' and a space, and stage 37 gives '3' and '7'. At 100
    		// or more only the last two digits are kept.
    		int aOffset = Game.getTextOffset(140);
    		if (stage < 10) {
        		GameCanvas.data[aOffset] = (byte)('0' + (stage % 10));
        		GameCanvas.data[aOffset + 1] = ' ';
    		}
    		else {
    			GameCanvas.data[aOffset] = (byte)('0' + ((stage % 100) / 10));
    			GameCanvas.data[aOffset + 1] = (byte)('0' + (stage % 10));
    		}
			// stage number
	    	panels[1] = new MenuLabel();
	    	panels[1].setLabel(0x8c, 0, -1, -1, screenWidth, false);
    	}
    	else if (state == 4) {
    		if (won ) {
    			aId = 0x86;
    		}
    		else {
    			aId = 0x87;
    		}
    	}
    	else if (state == 5) {
    		aId = 0x7f;
    	}
    	
    	if (aId != -1) {
	    	panels[0] = new MenuLabel();
	    	panels[0].setLabel(aId, 0, -1, -1, screenWidth, false);
    	}
     }
    
    protected void updateButtons() {
    }

    // -------------------------------------------------------------------------------------
    
    protected void handleKey(int iKey) {
    	// Records the first key pressed in a stage; updateResults clears it for the next stage.
    	if (mKey == 0) {
    		mKey = iKey;
    	}
    	
    	// The key that must be pressed is digitKeys[level], with level 0 using the level-1
    	// key. The previous level's key still counts, but for less.
    	int aKey = digitKeys[1];
    	if (level > 0) {
    		aKey = digitKeys[level];
    	}
    	
    	int aKey2 = 0;
    	if (level > 1) {
    		aKey2 = digitKeys[level - 1];
    	}
    	    	
    	// power
    	if (iKey == aKey || iKey == aKey2) {
    		// The current key adds 290. The previous level's key adds 290 * ((10000 - power) %
    		// 2000) / 2000 / 2, which shrinks toward 0 as power nears the top of its band; at
    		// power 4500 that is 290 * 1500 / 2000 / 2 = 108.
    		int aInc = 290;
    		if (iKey != aKey) {
    			aInc *= (10000 - power) % 2000;
    			aInc /= 2000;
    			aInc /= 2;
    		}
    		power += aInc;
        	if (power > 10000) {
        		power = 10000;
        	}
    		long aCurrent = System.currentTimeMillis();
    		if (mPress == 0) {
    			mPress = aCurrent;
    		}
    		// falling compares the new power with the power after the previous counted press.
    		falling = peakPower > power;  
        	peakPower = power;
    		mPress = aCurrent;
    	}
   }

    // -------------------------------------------------------------------------------------
    
    protected void updatePlay() {        
        int aNewLevel;

        // The drain per frame is speed * frameMs / 1000: speed 240 at 50 ms frames takes 12. Full
        // power is never drained.
        if (power < 10000) {
            power -= (speed * GameCanvas.frameMs / 1000);
            if (power < 0) {
            	power = 0;
            }
        }
        // Empty power resets the press tracking and gives level 0.
        if (power == 0) {
	    	peakPower = 0;
			mPress = 0;
    		aNewLevel = 0;
    	}
        else if (power >= 10000) {
	    	// Full power wins at once and moves to results.
	    	won = true;
    		aNewLevel = 6;
    		setState(4);
    	}
    	else {
    		// 2000-wide bands: power 4500 gives 4500 * 5 / 10000 + 1 = 3.
    		aNewLevel = (power * 5 / 10000) + 1;
    		
    		// falling?
    		if (mPress + 500 < System.currentTimeMillis()) {
    			// After 500 ms without a press, falling is checked again against the last peak.
    			falling = peakPower > power;   			
    		}
    	}
        
        // level changed
	    if (aNewLevel > level) {
    		// A rise to levels 2 to 5 plays sound 5, and full power plays sound 3. computeSpeed
    		// then drains faster: stage 15 at level 3 gives 600 * 7 / 10 = 420 per second.
    		if (aNewLevel > 1 && aNewLevel != 6) {
    			Game.audio.playSound(5);
    		}
	    	else if (aNewLevel == 6) {
    			Game.audio.playSound(3);
	    	}

	    	level = aNewLevel;
        	computeSpeed();
	    }

    	// not high enough?
        if (power < requiredPower()) {
        	// Power must stay above 800 below the bottom of the reached band: after level 3 (band
        	// from 4000), power under 3200 loses. Levels 0 and 1 have no threshold.
        	level = 0;
        	power = 0;
        	computeSpeed();
        	won = false;
    		setState(4);
    		mTime = System.currentTimeMillis();
    		Audio.playMusic(Game.musicTrack);
			Game.audio.playSound(7);
        }
	}

    // -------------------------------------------------------------------------------------
    
    protected void updateResults() {
    	// done with results display?
    	if (stateTime > stateDuration) {
    		// Results last stateDuration. A win steps through stageNums in order, resetting power,
    		// level, key and speed and returning to the intro. A loss, or a win on the last stage,
    		// ends the screen.
    		if (!won) {
        		// next result
        		setState(5);
    		}
    		else {
    			if (stage == stageNums[0]) {
    				// next stage
    				stage = stageNums[1];
    				level = 0;
    				power = 0;
    				mKey = 0;
    				computeSpeed();
    				setState(2);
    			}
    			else if (stage == stageNums[1]) {
    				// next stage
    				stage = stageNums[2];
    				level = 0;
    				power = 0;
    				mKey = 0;
    				computeSpeed();
    				setState(2);
    			}
    			else {
    				// next result
    				setState(5);
    			}
    		}
    	}
    }
    
    // -------------------------------------------------------------------------------------
    
    protected void updateEnded() {
    }
    
    // -------------------------------------------------------------------------------------
    
    private int pickFrames() {
    	// The first stage never wobbles, so it returns 0.
    	if (stage == stageNums[0]) {
    		return 0;
    	}
    	
    	long aCurrent = System.currentTimeMillis();
    	boolean aT1 = false;
    	// Each hand steps one byte pair when its timer passes: every 500 + random % 750 ms for the
    	// first, and 750 + random % 500 ms for the second.
    	if (handT1 == -1) {
    		handT1 = aCurrent + 500 + (Util.random.nextInt() % 750);
    	}
    	else if (aCurrent > handT1) {
    		handT1 = aCurrent + 500 + (Util.random.nextInt() % 750);
    		aT1 = true;
    	}
    	boolean aT2 = false;
    	if (handT2 == -1) {
    		handT2 = aCurrent + 750 + (Util.random.nextInt() % 500);
    	}
    	else if (aCurrent > handT2) {
    		handT2 = aCurrent + 750 + (Util.random.nextInt() % 500);
    		aT2 = true;
    	}
    	
    	// frame bits
    	byte aX = 0;
    	byte aY = 0;
    	byte aZ = 0;
    	byte aW = 0;
    	
    	// hand 1
    	if (hand1 == -1 && Util.random.nextInt() % 3 != 0) {
    		// An idle hand starts a table only when a random test passes, with a random direction.
    		// The wide table is possible only on the last stage, on a second random test.
    		xdir = ((Util.random.nextInt() % 2) == 0 ? -1 : 1);
    		if (stage == stageNums[2] && Util.random.nextInt() % 4 == 0) {
        		hand1 = mHandWide;
    		}
    		else {
        		hand1 = mHandNarrow;
    		}
    	}
    	if (hand1 != -1) {
    		// timers
    		if (aT1) {
    			hand1 += 2;
    		}
    		aX = GameCanvas.data[hand1];
    		aY = GameCanvas.data[hand1 + 1];
        	// A 127 in either byte ends the table: the hand goes idle and gives 0 offsets.
        	if (aX == 127 || aY == 127) {
        		hand1 = -1;
        		aX = 0;
        		aY = 0;
        	}
    	}

    	// hand 2
    	if (hand2 == -1 && Util.random.nextInt() % 3 != 0) {
    		ydir = ((Util.random.nextInt() % 2) == 0 ? -1 : 1);
    		if (stage == stageNums[2] && Util.random.nextInt() % 4 == 0) {
        		hand2 = mHandWide;
    		}
    		else {
        		hand2 = mHandNarrow;
    		}
    	}
    	if (hand2 != -1) {
    		// timers
    		if (aT2) {
    			hand2 += 2;
    		}
    		aZ = GameCanvas.data[hand2];
    		aW = GameCanvas.data[hand2 + 1];
        	if (aZ == 127 || aW == 127) {
        		hand2 = -1;
        		aZ = 0;
        		aW = 0;
        	}
    	}

    	// return value
    	int aRet = (aX << 24);
		aRet |= (aY << 16);
		aRet |= (aZ << 8);
		aRet |= aW;
    	return aRet;
    }

    // -------------------------------------------------------------------------------------
    
    private int requiredPower() {
    	// The loss threshold is (level - 1) * 2000 - 800: 1200 at level 2, 7200 at level 5, 9200
    	// at level 6. Negative values, at levels 0 and 1, become -1, meaning no threshold.
    	int aRequired = ((level - 1) * 10000 / 5) - 800;
    	if (aRequired < 0) {
    		aRequired = -1;
    	}
    	return aRequired;
    }

    private void computeSpeed() {
    	// The drain grows by 1500 / 45 per stage above 15, starting from 600, and is scaled by (4
    	// + level) / 10. Stage 37 at level 5 gives (733 + 600) * 9 / 10 = 1199.
    	speed = ((((stage - 15) * 1500) / 45) + 600) * (4 + level) / 10;
    }
    
    // -------------------------------------------------------------------------------------

    public int getResult() {
    	// A win returns the stage just won. After a loss it returns the stage before the one lost,
    	// or 0 on the first.
    	if (won) {
           	return stage;
    	}
        if (stage == stageNums[0]) {
        	return 0;
        }
        else if (stage == stageNums[1]) {
           return stageNums[0];
        }
        else if (stage == stageNums[2]) {
           return stageNums[1];
        }
       	return 0;
    }
}
