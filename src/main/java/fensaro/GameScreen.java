/*
 * Runs a timed mini-game screen through numbered states and hands the game-specific parts to
 * subclass hooks: scene drawing, building panels, key handling, and the per-frame work of play,
 * results and the ended state. The states are 0 (waits for the 5 key), 1 and 2 (timed intro
 * phases), 3 (play), 4 (updateResults) and 5 (ended). update() advances the state timer and
 * returns false once finish() has run, and hasQuit() then tells whether the quit menu caused it.
 * pause() freezes the timer and panels, and sends keys to the pause and quit menus; the hud and
 * overlay fades switch as the screen pauses, resumes and finishes.
 */
package fensaro;

import fensaro.mengine.Audio;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.Util;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen  {
    /**
     * The key bits of the digit keys, indexed by digit: powers of two from 16.
     */
    protected static final int[] digitKeys = { 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192 };

    // -------------------------------------------------------------------------------------
    
    protected int state = -1;
    /**
     * Milliseconds spent in the current state. update() adds GameCanvas.frameMs to it each
     * unpaused frame, and setState() resets it; the intro states and the top panel's timeout
     * compare it with stateDuration.
     */
    protected int stateTime = 0;
    protected int screenHeight;
    protected int screenWidth;
    /**
     * While paused, update() only reports the finished flag, drawButtons does nothing, and
     * handleKeys serves only the pause and quit menus.
     */
    protected boolean paused = false;
    protected boolean quitAsked = false;
    protected boolean finished = false;
    protected boolean quit = false;

    // -------------------------------------------------------------------------------------
    
    protected MenuLabel[] panels;
    protected MenuLabel pauseMenu;
    protected MenuLabel quitMenu;
    protected MenuLabel hud;
    protected MenuLabel overlay;

    // -------------------------------------------------------------------------------------
    
    protected int titleText;
    protected int instructionsText;
    /**
     * Milliseconds each timed state lasts: states 1 and 2 advance once stateTime exceeds it, and
     * panel 0 is dropped in play after it.
     */
    protected int stateDuration = 1500;
    protected int scrollSpeed = 2;
    protected boolean hasBackdrop = false;
    /**
     * Panels sit at screenHeight * panelOffsetNum / panelOffsetDen, multiplied before dividing so
     * integer math keeps precision.
     */
    protected int panelOffsetNum = 1;
    protected int panelOffsetDen = 4;
    
    // -------------------------------------------------------------------------------------
    
    protected int cueSound = -1;
    /**
     * Each sound field uses -1 for none. The checks only test for -1, and goSound is also the id
     * played when play starts.
     */
    protected int startSound = -1;
    protected int goSound = -1;
    protected boolean soundEnabled = false;
    // The music a resume plays: the timing sound if set, else the field sound.
    public static boolean timingMusic;
     
    // -------------------------------------------------------------------------------------
    
    public GameScreen() {
        // popup panel stuff
        configure();
        
        // setup
        GameCanvas.setup();
        // configure() has already run, because the pause menu below is built from the titleText
        // and instructionsText it sets. It runs inside this constructor, before any subclass field
        // initializers, so it can only rely on inherited or static fields.
        screenHeight = GameCanvas.getScreenHeight();
        screenWidth = GameCanvas.getScreenWidth();

        // game hud
        hud = new MenuLabel();
        hud.setFade(true, 125);

        // The fade screen, overlay, is only kept while paused: pause() creates it.
        
        // create the pause menu
        pauseMenu = Game.createPauseMenu(titleText, instructionsText);      
        quitMenu = Game.createQuitMenu();
        
        // instantiate panels
        panels = new MenuLabel[2];
        
        // initialize sounds
        Audio.init();
    }
    
    // -------------------------------------------------------------------------------------
    
    protected abstract void configure();     

    // -------------------------------------------------------------------------------------
    
    public void render(Graphics g) {
        // The drawing order sets the layering: scene, then panels, then the pause menu, with the
        // hud and overlay on top; the ended state (5) skips the hud and overlay.
        paintScene(g);
        drawButtons(g);
        
        // draw pause menu
        if (paused) {
            drawPauseMenu(g);
        }

        // draw fade screen and hud
        if (state != 5) {
	        if (hud != null) {
	        	hud.paint(g);
	        }
	        if (overlay != null) {
	        	overlay.paint(g);
	        }
        }
    }
    protected abstract void paintScene(Graphics g);
    
    // -------------------------------------------------------------------------------------
    
    protected void drawButtons(Graphics g) {
        // While paused the panels are neither updated nor drawn, so they freeze with the rest of
        // the screen.
        if (paused) {
        	return;
        }
        
        // check	
        updateButtons();
        
        // text is done
        if (panels[0] != null) {        
            // Panel 0 is dropped during play once stateDuration has passed; slot 1 stays until
            // buildButtons replaces it.
            if (state == 3 && stateTime > stateDuration) {
            	panels[0] = null;
            }
        }
        
        // draw button
        for (int i = 0; i < 2; i++) {
	        if (panels[i] != null) {
	            // Example: on a 320 pixel high screen with 1/5 offsets, panel 1 sits at y 64 and
	            // panel 0 one text line higher, at 64 minus the line height.
	            int aY = (screenHeight * panelOffsetNum / panelOffsetDen);
	            if (i == 0) {
	            	aY -= Util.getLineHeight(0);
	            }
	            		            
	            // enable backdrop?
	        	if (hasBackdrop) {
		            // The backdrop is a black strip one text line high behind each panel, across
		            // the full width.
		            g.setColor(0);
		            g.fillRect(0, aY, screenWidth, Util.getLineHeight(0));
	        	}
	            
	            panels[i].setPosition(-1, aY);
	            panels[i].setRange(0, screenWidth);
	            panels[i].paint(g);
	        }
        }
    }
    protected abstract void updateButtons();
    
    // -------------------------------------------------------------------------------------
    
    protected void drawPauseMenu(Graphics g) {
        if (paused) {
            if (quitAsked) {
                quitMenu.paint(g);
            }
            else {
                pauseMenu.paint(g);
            }
        }
    }
    
    // -------------------------------------------------------------------------------------
    
    public void handleKeys(int[] iKeys) {
        int aKey = 0;
        
        // iKeys is a batch ended by a 0 entry, so it must contain a 0 after its last key.
        for (int i = 0; iKeys[i] != 0; i++) {
            aKey = iKeys[i];

            // While paused, the first key goes to the pause menu and the method returns, so the
            // rest of the batch is dropped.
            if (paused) {
                // handle key against pause menu
                pauseMenu.handleKey(aKey);
                
                // asked to quit?
                if (quitAsked) {
                    // While the quit question shows, the pause keys go back to the pause menu and
                    // 2097152 quits the screen with quit set.
                    if (aKey == 4194304 || aKey == 16777216 || aKey == 8388608) {
                       // Leaving the quit question restores the same fades that pause() set for
                       // the pause menu.
                       quitAsked = false; 
                       overlay.setFade(false, 58);
                       hud.setFade(true, 75);
                    }
                    else if (aKey == 2097152) {
                        finish(true);
                    }
                }
                else {
                    // Back?
                    if (aKey == 2097152 || aKey == 16777216 || aKey == 8388608) {
                    	// Resuming drops the overlay, which pause() creates again next time. Music
                    	// restarts only if play (state 3) was running, a go sound is set and sound
                    	// is enabled.
                    	paused = false;
                	    hud.setFade(true, 125);
                	    overlay.setFade(false, -1); 
                	    overlay = null;
                	    if (goSound != -1 && soundEnabled && state == 3) {
	                	    if (timingMusic) {
	                	    	Game.audio.playSound(Game.timingSound);
	                	    }
	                	    else {
	                	    	Game.audio.playSound(Game.fieldSound);
	                	    }
                	    }
                    }
                    else if (aKey == 4194304) {
                        // quitAsked makes drawPauseMenu show quitMenu instead of pauseMenu.
                        quitAsked = true;
                        hud.setFade(true, 61);
                        overlay.setFade(false, 60);
                    }
                }
                return;
            }
            else if ((aKey == 4194304 || aKey == 16777216 || aKey == 8388608) && state != 5) {
                // The pause keys pause the screen in any state except ended (5).
                pause();
            }
            else {
                // The 5 key starts the game only from state 0. After the game has ended, any key
                // finishes the screen.
                if (state == 0 && aKey == digitKeys[5]) {
                    // start game
                    setState(1);
                    
                    // play start sound?
                	if (cueSound != -1) {
                		// cueSound only gates this sound; the id played is always
                		// Game.fieldCueSound.
                		Game.audio.playSound(Game.fieldCueSound);
                	}
                }
                else if (state == 3) {
                    // Only in play (state 3) do keys reach the subclass.
                    handleKey(aKey);
                }
                else if (state == 5) {
                	finish(false);
                }
            }
        }
    }
    protected abstract void handleKey(int iKey);
    
    // -------------------------------------------------------------------------------------
    
    protected void setState(int iState) {
        // Every state change resets the timer and rebuilds the panels, so buildButtons already
        // sees the new state.
        state = iState;
        stateTime = 0;
        buildButtons();
    }
    protected abstract void buildButtons();
    
    // -------------------------------------------------------------------------------------
    
    public boolean update() {
        if (paused) {
            // Paused: the timer and panels stay frozen, and only the finished check is reported.
            return !finished;
        }
        stateTime += GameCanvas.frameMs;
        
        // update panels
        if (panels[0] != null) {
        	panels[0].update();
        }
        if (panels[1] != null) {
        	panels[1].update();
        }
        
        // States 1 and 2 each last stateDuration (1 leads to 2, and 2 to play); states 3 to 5 hand
        // the frame to the subclass hooks.
        if (state == 1) {
            if (stateTime > stateDuration) {
                setState(2);
                
                // play start sound?
            	if (startSound != -1) {
            		Game.audio.playSound(Game.fieldCueSound);
            	}
            }
        }
        else if (state == 2) {
            if (stateTime > stateDuration) {
                setState(3);

                // play start sound?
            	if (goSound != -1) {
                	Game.audio.playSound(goSound);
            	}
            }
        }
        else if (state == 3) {
            updatePlay();
        }
        else if (state == 4) {
        	updateResults();
        }
        else if (state == 5) {
        	updateEnded();
        }
       
        // done?
        return !finished;
    }
    protected abstract void updatePlay();
    protected abstract void updateResults();
    protected abstract void updateEnded();
    
    // -------------------------------------------------------------------------------------
    
    protected void finish(boolean iQuit) {
        // Returning false from update() after this point tells the caller the screen is done. The
        // quit flag is what hasQuit() reports.
        finished = true;
        quit = iQuit;
        if (hud != null) {
        	// Both fades are started on finish, whatever the state.
        	hud.setFade(true, -1);
        }
        if (overlay != null) {
        	overlay.setFade(false, -1);
        }
    }
    
    public boolean hasQuit() {
    	return quit;
    }
    
    public abstract int getResult();
    
    // -------------------------------------------------------------------------------------
    
    public void pause() {
    	// No pausing in the ended state, and a second call while already paused changes nothing.
    	if (state == 5) {
    		return;
    	}
        if (!paused) {
        	paused = true;
        	// The overlay is made on demand because resuming sets it to null.
        	if (overlay == null) {
        		overlay = new MenuLabel();
        	}
        	overlay.setFade(false, 58);
        	if (hud == null) {
        		hud = new MenuLabel();
        	}
            hud.setFade(true, 75);
            
            // Music stops only for screens with a go sound, matching the check made on resume.
            if (goSound != -1) {
            	Game.audio.stopMusic();
            }
            onPause();
        }
    }
    protected abstract void onPause();
}
