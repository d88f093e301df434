/*
 * Runs the game on its own thread: each frame reads the keys, advances the world, then draws
 * either the level or the menu with its sliding transition. The actors live in the static actors
 * array. The active one is kept at the screen centre and moves by scrolling the world, while
 * crates and pickups keep world coordinates and are placed on screen by adding the world offset.
 * Pickups set bits in world.state that later frames read to show arrows, targets or a size boost.
 * startLevel must run before play, because it spawns the actors and fills the layer manager that
 * render paints.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runnable so that start can hand it to gameThread. run then drives handleInput, checkFlood and
 * render once per frame.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Set by drawWinScreen and cleared when Fire leaves the win screen, so the win branch in
	 * render submits the score and clears the layers only on its first frame.
	 */
	public boolean ended = false;
	/**
	 * Reassigned by drawTargets for each slot it visits, so it holds the last mover that loop
	 * looked at.
	 */
	public Mover currentMover = null;
	/**
	 * Static text built by applyPickup. startLevel sets it to null, and drawMessage then skips
	 * drawing.
	 */
	public static String message = "";
	/**
	 * Frames the message stays visible. drawMessage counts it down; pickups set 50 and switch or
	 * crate tiles set 100.
	 */
	private int messageTimer = 0;
	/**
	 * Counts successful crate pushes. Every third push flips the crate's frame between 0 and 1.
	 */
	private int pushCount = 0;
	/**
	 * Loop condition of run. start sets it and stop clears it.
	 */
	public boolean running;
	private Thread gameThread;
	private RaupeAb owner;
	/**
	 * Target length of one frame in ms. run sleeps for whatever is left after the frame's work.
	 */
	public long frameDelay;
	public LayerManager layers;
	public GameWorld world;
	public final int screenWidth;
	public final int screenHeight;
	/**
	 * Latched key bits from getKeyStates, tested against the GameCanvas *_PRESSED masks.
	 */
	private int keyStates;
	private int dx;
	private int dy;
	/**
	 * Zero-based level index. Once it is 4 or more, the next cleared level leads to the win screen
	 * instead of a new level.
	 */
	public int stage;
	private boolean flashing;
	public int fadeStep;
	/**
	 * Snapshot of the last level picture used in the menu fade. returnToMenu sets it to null so
	 * the next fade builds a new one.
	 */
	private Image bufferImage;
	private HighScores highScores;
	private int collected;
	public boolean inMenu;
	/**
	 * Pulse counter for drawTargets, stepping through 2, 4, …, 20.
	 */
	private int blinkPhase;
	/**
	 * Static and set to null by returnToMenu, so handleInput skips actor steering while the menu
	 * shows.
	 */
	public static SegmentSprite[] actors;
	public int activeIndex;
	public Sprite arrowSprite;
	private int arrowPhase;
	private int arrowOffsetX;
	private int arrowOffsetY;
	private int deadZone;
	private int actorX;
	private int actorY;
	/**
	 * -1 while a level is played, 75 once every item is gone, and 1 on the win screen. Any
	 * positive value makes Fire advance instead of switching actors, and checkFlood only runs
	 * while it is negative.
	 */
	private int endTimer;
	/**
	 * Set by switchActor so that the next updateActors runs fully even if the new actor is
	 * invisible.
	 */
	private boolean changed;
	public int[] topScores;
	private long startTime;
	private long endTime;
	private long elapsed;
	/**
	 * Slide offset shared by the effect layer (fadeStep 1 to 40) and the snapshot (41 to 69).
	 */
	public int slideX, slideY;

	public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	public final Image logoImage = Image.createImage("/schild.png");

	// Menu
	public static int menuTop;
	/**
	 * A third of the title font height, added as a gap above the menu rows.
	 */
	public static final int menuSpacing = titleFont.getHeight() / 3;
	public static final String[] menuItems = {
		Texts.getText(2),
		Texts.getText(3),
		Texts.getText(4),
		Texts.getText(5),
		Texts.getText(6) };
	public static int menuIndex;
	public static String scoreText = Texts.getText(8);
	public static int score = 0;
	private Sprite hudSprite;
	public static final Sprite[] playerSprites = new Sprite[1];

	public GameScreen(RaupeAb parent) throws Exception {
		super(true);
		running = false;
		frameDelay = 150;
		stage = 0;
		fadeStep = 100;
		blinkPhase = 20;
		arrowPhase = 20;
		activeIndex = 0;
		arrowSprite = null;
		deadZone = 20;
		arrowOffsetX = 25;
		arrowOffsetY = 25;
		changed = false;
		savedFrame = -1;

		highScores = new HighScores("raupeab");
		parent.highscores = highScores;

		layers = new LayerManager();
		keyStates = -1;
		dx = 0;
		dy = 0;
		flashing = false;
		endTimer = -1;
		inMenu = true;
		bufferImage = null;
		collected = 0;
		
		/* Create the player's sprite */
		playerSprites[0] = new Sprite(Image.createImage("/raupe.png"), 24, 24);

		owner = parent;

		screenWidth = getWidth();
		screenHeight = getHeight();

		gameThread = null;

		/* Create the game world */
		world = new GameWorld(getWidth(), getHeight());

		// Menu height is five title-font rows plus two gaps (length minus 3). The next line
		// centres it. Example: with a 30 px font and 10 px spacing, 150+20=170, and on a 320 px
		// screen menuTop becomes (320-170)/2=75.
		menuTop = (menuItems.length * titleFont.getHeight()) + (((menuItems.length-3)) * menuSpacing);
		menuTop = (screenHeight - menuTop) / 2;

		menuIndex = 0;

		// Gives world a level before anything else reads world.level.
		world.loadLevel(0);

		// HUD icon, frame 8 of the 24-px tiles, drawn at the top left. The score text starts at
		// x=25, just right of it.
		hudSprite = new Sprite(GameWorld.tilesImage, 24, 24);
		hudSprite.setPosition(0, 0);
		hudSprite.setFrame(8);
	}

	/**
	 * Loads the high score table, then marks the loop as running. A thread is created only when
	 * none exists, so a second call without stop only sets running again.
	 */
	public final void start() {
		try {
			// If loading fails, topScores keeps its earlier value and the game still starts.
			highScores.openScores();
			topScores = highScores.scores;
		} catch (Exception e) {
			e.printStackTrace();
		}

		running = true;

		if (gameThread == null) {
			gameThread = new Thread(this);

			gameThread.start();
		}

	}

	/**
	 * Ends the loop and takes the level layers out of the layer manager before dropping the
	 * references. gameThread becomes null so a later start makes a new thread.
	 */
	public final void stop() {
		running = false;
		
		/* Clear layers */
		layers.remove(world.getDecorLayer());
		layers.remove(world.getGroundLayer());
		// world, layers and highScores are dropped below, so render must not run again on this
		// instance.
		layers.remove(world.level.effectLayer);

		/* Clear objects */
		layers = null;
		world = null;
		highScores = null;
		
		bufferImage = null;

		gameThread = null;
	}

	/**
	 * Frame loop. Nothing is updated while the canvas is hidden. Each frame sleeps frameDelay
	 * minus its own work time, with a 10 ms floor. Example: frameDelay 150 and a 40 ms frame give
	 * a 110 ms sleep, while a 160 ms frame still sleeps 10 ms.
	 */
	public final void run() {
		Graphics g = getGraphics();
		while (running) {
			if (isShown()) {
				try {
					/* Let the system run */
					Thread.sleep(1);

					/* Get the time now */
					startTime = System.currentTimeMillis();

					/* Run the game routines */
					handleInput();
					
					// Flooding advances only during play and never during the level-cleared pause.
					if(!inMenu && endTimer<0) checkFlood();

					/* Paint the rendered buffer onto the screen */
					render(g);

					/* Let the system run */
					Thread.sleep(1);

					/* Get the time once we're finished */
					endTime = System.currentTimeMillis();

					/*
					 * Calculate the time taken to render the frame, and sleep
					 * for the remaining period to achieve the desired frame
					 * rate
					 */
					elapsed = endTime - startTime;
					synchronized (this) {
						Thread.sleep((elapsed < frameDelay ? frameDelay
								- elapsed : 10));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A negative result from world.tick ends the game: the score goes into the table first, then
	 * the menu fade starts.
	 */
	private final void checkFlood() {
		
		if (world.tick() < 0) {
			
			submitScore();
			returnToMenu();
		}
	}

	/**
	 * Replaces topScores with the table the submit returns. On failure the trace is printed and
	 * topScores keeps its old value.
	 */
	private void submitScore() {
		try {
			topScores = highScores.submitScore(score);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: Fire is handled first, then actor steering (skipped while actors is null),
	 * then menu navigation. In the menu, an Up or Down press returns early, so a Fire held in the
	 * same frame is ignored.
	 */
	private final void handleInput() {
		
		
		keyStates = getKeyStates();
		
		// Fire advances after a finished level, otherwise switches the active actor
		if ((keyStates & FIRE_PRESSED) != 0) {
			// A positive endTimer means the level was cleared or the win screen is showing.
			if (endTimer > 0) {
				    endTimer = -1;
			        // Past the last stage Fire goes back to the menu. ended is cleared so a later
			        // win submits its score again.
			        if (stage >= 4) { 
			            returnToMenu();
			            ended = false;
			            return; 
			        } else {
			            // Next level: a 100-point bonus, then startLevel reloads the layers and
			            // actors without touching the menu state.
			            stage++;
			            score += 100;
			            scoreText = "" + score;
			            startLevel(stage); // Start next level immediately without resetting menu
			        }
			} else {
				// With no level-end pause, Fire cycles control to the next actor.
				switchActor();
			}

		}

		/* Arrow keys turn and move the active actor */
		if (actors != null && actors.length > 0) {
			// Facing before this frame's turn, which updateActors restores if the turn alone
			// caused a ground collision.
			savedFrame = actors[activeIndex].position;
			if ((keyStates & LEFT_PRESSED) != 0) {
				// position is the facing index. updateTransform recomputes deltaX, deltaY and the
				// sprite transform from it.
				actors[activeIndex].position--;
				actors[activeIndex].updateTransform();

			}

			if ((keyStates & RIGHT_PRESSED) != 0) {
				actors[activeIndex].position++;
				actors[activeIndex].updateTransform();

			}

			if ((keyStates & UP_PRESSED) != 0) {
				// speed stays within -1 to 1: reverse, stop, forward. It multiplies deltaX and
				// deltaY in updateActors.
				if (actors[activeIndex].speed < 1)
					actors[activeIndex].speed++;
				actors[activeIndex].updateTransform();

			}

			if ((keyStates & DOWN_PRESSED) != 0) {
				if (actors[activeIndex].speed > -1)
					actors[activeIndex].speed--;
				actors[activeIndex].updateTransform();

			}

		}

		if (inMenu) {
			frameDelay = 150;
			// menuIndex stays within 0 and menuItems.length-1.
			if ((keyStates & UP_PRESSED) != 0 && (menuIndex - 1) >= 0) {
				menuIndex--;
				return;
			}
			if ((keyStates & DOWN_PRESSED) != 0 && (menuIndex + 1) < menuItems.length) {
				menuIndex++;
				return;
			}
			// Fire dispatches on the row index in menuItems order: new game, high scores, help,
			// splash, quit.
			if ((keyStates & FIRE_PRESSED) != 0)
				switch (menuIndex) {
				case 0:
					owner.resetGame();
					break;
				case 1:
					owner.showHighScores();
					break;
				case 2:
					owner.showHelp();
					break;
				case 3:
					owner.showSplash();
					break;
				case 4:
					owner.quit();
					break;

				}
		}
	}

	/**
	 * Only the active actor is drawn at the screen centre. Before switching, the old actor's world
	 * position is recovered from the offset, and the new actor's stored position sets the new
	 * offset. Example: on a 240 px wide screen with offsetX -100, the old actor gets baseX
	 * 100+120=220. Switching back later sets offsetX to -220+120=-100 again.
	 */
	private void switchActor() {
		
		if (actors != null) {
			/* Set the old actors position */
			if (activeIndex < actors.length) {
				SegmentSprite actor = actors[activeIndex];
				actor.baseX = -world.offsetX + getWidth() / 2;
				actor.baseY = -world.offsetY + getHeight() / 2;
			}
			activeIndex++;
			// Wraps to 0. This also covers an index left from an earlier level that had more
			// actors.
			if (activeIndex >= actors.length)
				activeIndex = 0;

			/* Set the new actors position */
			world.setOffset(-actors[activeIndex].baseX + getWidth() / 2,
					-actors[activeIndex].baseY + getHeight() / 2);
			actors[activeIndex].offsetX = 0;
			actors[activeIndex].offsetY = 0;
			actors[activeIndex].baseX = getWidth() / 2;
			actors[activeIndex].baseY = getHeight() / 2;
			actors[activeIndex].setPosition(getWidth() / 2, getHeight() / 2);
			changed = true;

			// Crates keep world coordinates, so their screen positions must be recomputed for the
			// new offset.
			syncPositions();
		}
	}

	/* The position the sprites image is before moving */
	private int savedFrame;

	/**
	 * Updates the location of the actors on the screen
	 */
	private final void updateActors() {
		// An invisible actor that was not just switched to skips this frame. The next call finds
		// changed set and makes it visible.
		if (!changed && !actors[activeIndex].visible) {
			changed = true;
			return;
		}
		changed = false;
		actors[activeIndex].visible = true;
		/* If the player has grown, check to see it it's time to shrink again */
		if ((world.state & 64) != 0) {
			if (actors[activeIndex].boostTime > 0) {
				actors[activeIndex].boostTime--;
			} else {
				actors[activeIndex].scale = 1;
				if ((world.state & 64) != 0)
					world.state -= 64;
			}
		}

		/*
		 * Based on the keypress, scroll the game world in the correct direction
		 * and update our players position
		 */
		dx = actors[activeIndex].deltaX * actors[activeIndex].speed;
		dy = actors[activeIndex].deltaY * actors[activeIndex].speed;

		/* Move the viewpoint */
		world.scroll(dx, dy);

		/* Update the player in case of map scrolling */
		actors[activeIndex].updatePosition();

		/* Check for collisions between the player and various tiles */
		if (actors[activeIndex].collidesWith(world.getGroundLayer(), true)) {

			/* Scroll the viewpoint back to where it was */

			world.scroll(-dx, -dy);
			// With speed 0 nothing moved, so the collision came from turning. The facing saved
			// before the key handling is restored.
			if (actors[activeIndex].speed == 0)
				actors[activeIndex].position = savedFrame;
			actors[activeIndex].speed = 0;
			actors[activeIndex].updateTransform();
			actors[activeIndex].updatePosition();
			return;

		}
		if (actors[activeIndex].collidesWith(world.getOverlayLayer(), true)) {
			// Turns the actor's world position, shifted 12 px to the centre of the 24-px sprite,
			// into a tile column and row. Example: baseX 120 and offsetX -300 give
			// (120+300+12)/24=18.
			int sX = (actors[activeIndex].baseX - world.offsetX + 12) / 24;
			int sY = (actors[activeIndex].baseY - world.offsetY + 12) / 24;
			int value;
			// A result of 1 or more blocks the move. Only 1 also scores 100 and restarts the
			// current message for 100 frames.
			if ((value = world.level.checkTile(actors[activeIndex], sX, sY)) >= 1) {
				/* Player has triggered a switch */
				if (value == 1) {
					messageTimer = 100;
					score += 100;
					scoreText = "" + score;
					
				}
				world.scroll(-dx, -dy);
				actors[activeIndex].updatePosition();
				dx = 0;
				dy = 0;
				return;

			}

		}

		/* Check for collisions between the player and various crates */
		boolean crateMoved = false;
		boolean collision = false;

		MapSprite[] entities = world.getEntities();
		for (int i = 0; i < entities.length && !collision; i++) {
			MapSprite sprite = entities[i];

			if (sprite == null)

				continue;
			// Screen position is the world position plus the world offset.
			sprite.setPosition(sprite.posX + world.offsetX, sprite.posY
					+ world.offsetY);
			if (actors[activeIndex].collidesWith(sprite, true)) {

				/* Has it collided with a crate? */
				if (sprite.solid) {
					crateMoved = true;
					/*
					 * If so, move the crate in the appropriate direction and
					 * update its screen location
					 */
					if (actors[activeIndex].speed == 1) {

						// Only a forward move (speed 1) pushes a crate. Backing into it counts as
						// a collision.
						sprite.posX -= dx;
						// The crate's world position changes by the same step the view scrolled.
						sprite.posY -= dy;
						sprite.setPosition(sprite.posX + world.offsetX,
								sprite.posY + world.offsetY);

						/*
						 * Check to see if this crate has collided with any
						 * other crates
						 */
						// Crates later in the array have not been moved with the scroll yet.
						syncPositions();
						for (int j = 0; j < entities.length; j++) {
							MapSprite eSprite = entities[j];

							if (eSprite == null)
								continue;

							/* If it has collided, stop the player and the crate */
							if (i != j && eSprite.collidesWith(sprite, true)) {
								collision = true;
								break;
							}
						}

						/*
						 * Check to see if this crate has collided with the
						 * environment
						 */
						if (sprite.collidesWith(world.getGroundLayer(), true)) {
							int cX = (sprite.posX + 12) / 24;
							int cY = (sprite.posY + 12) / 24;
							int cell;
							// Only ground cells 21 to 24 stop a pushed crate. Other ground cells
							// it overlaps let it move.
							if ((cell = world.getGroundLayer().getCell(cX, cY)) >= 21 && cell <= 24) {
								collision = true;
							}

						}

						// The push failed: the crate goes back, and this break leaves the entity
						// loop.
						if (collision) {
							sprite.posX += dx;
							sprite.posY += dy;
							sprite.setPosition(sprite.posX + world.offsetX,
									sprite.posY + world.offsetY);
							break;
						}
						// Example: pushes one and two change nothing, and push three makes the
						// count 3, which flips the frame and resets it to 0.
						pushCount++;
						if (pushCount > 2) {
							pushCount = 0;
							if (sprite.getFrame() == 1)
								sprite.setFrame(0);
							else
								sprite.setFrame(1);

						}
					} else
						collision = true;
					// Touching a crate always halts the actor for this frame.
					actors[activeIndex].speed = 0;
				} else {

					// Non-solid entities are pickups. Their group is the bit value that
					// applyPickup switches on.
					applyPickup(entities[i].group);
					/* Remove the collected pickup */
					entities[i] = null;
				}
			}
		}

		/* If the crate has been moved, restore the old player location */
		if (crateMoved && collision) {
			world.scroll(-dx, -dy);
			actors[activeIndex].updatePosition();

			for (int i = 0; i < entities.length; i++) {
				MapSprite sprite = entities[i];
				if (sprite == null)
					continue;
				sprite.setPosition(sprite.posX + world.offsetX, sprite.posY
						+ world.offsetY);
			}
			actors[activeIndex].speed = 0;
		}

		// A crate overlapping a ground cell where world.collectItemAt returns 0 or more is
		// consumed. When no items remain, endTimer starts the level-cleared pause.
		for (int i = 0; i < entities.length; i++) {
			MapSprite sprite = entities[i];
			if (sprite == null)
				continue;
			if (sprite.collidesWith(world.getGroundLayer(), true)) {
				int cX = (sprite.posX + 12) / 24;
				int cY = (sprite.posY + 12) / 24;
				int tile = -1;
				if ((tile = world.collectItemAt(cX, cY)) >= 0) {
					entities[i] = null;
					collected++;
					if (world.level.remainingCount <= 0)
						endTimer = 75;
				}
			}
			/* Has it collided with a tile? */
			if (sprite.collidesWith(world.getOverlayLayer(), true)) {
				int sX = (sprite.posX + 12) / 24;
				int sY = (sprite.posY + 12) / 24;
				int value;
				// A crate on a crate tile that returns 1 disappears and restarts the message
				// timer.
				if ((value = world.level.checkCrateTile(sX, sY)) >= 1) {
					if (value == 1) {
						entities[i] = null;
						messageTimer = 100;
					}
				}

			}

		}

		// Inactive actors move their own base coordinates by their speed instead of scrolling the
		// world. Each step is undone if it hits a wall or any remaining entity.
		for (int i = 0; i < actors.length; i++) {
			if (i == activeIndex)
				continue;
			SegmentSprite actor = actors[i];
			actor.updateTransform();
			dx = actor.deltaX * actor.speed;
			dy = actor.deltaY * actor.speed;
			actor.baseX -= dx;
			actor.baseY -= dy;
			// The current world offset is copied in so updatePosition can place the actor relative
			// to the scrolled view.
			actor.offsetX = world.offsetX;
			actor.offsetY = world.offsetY;
			actor.updatePosition();

			if (actor.collidesWith(world.getGroundLayer(), true)) {

				actor.baseX += dx;
				actor.baseY += dy;
				actor.updatePosition();
				dx = 0;
				dy = 0;
			}
			for (int j = 0; j < entities.length; j++) {
				MapSprite sprite = entities[j];
				if (sprite == null)
					continue;

				if (actor.collidesWith(sprite, true)) {

					actor.baseX += dx;
					actor.baseY += dy;
					actor.updatePosition();
					dx = 0;
					dy = 0;
				}
			}
		}

	}

	
	/**
	 * Every pickup scores 10 and shows its text for 50 frames. The switch then applies the effect
	 * for the group bit. The state bits 1, 2 and 64 are only added while clear, because adding a
	 * set bit again would carry into the next bit.
	 */
	private final void applyPickup(final int value) {
		 score += 10;
		
		scoreText = "" + score;
		message = "";
		messageTimer = 50;
		
		switch (value) {

		case 1:
			message += Texts.getText(17);
			// Bit 1 makes drawArrows point to the active slots.
			if ((world.state & 1) == 0) world.state += 1;
			break;
		case 2:
			message += Texts.getText(16);
			// Bit 2 makes drawTargets mark the active slots.
			if ((world.state & 2) == 0) world.state += 2;
			break;
		case 4:
			message += Texts.getText(24);
			// Adds one actor at the level's second start position.
			addActor();
			break;

		case 8:
			message += Texts.getText(20);
			// Each active mover is resolved: its background cell is set to maxStep minus stepSize,
			// the mover is removed, and 20 points are added. This can clear the level.
			for (int i = 0; i < world.level.moverCount; i++) {
				if (world.level.movers[i] != null
						&& world.level.movers[i].active) {
					world.level.backgroundLayer.setCell(
							world.level.movers[i].column,
							world.level.movers[i].row,
							world.level.movers[i].maxStep
									- world.level.movers[i].stepSize);
					world.level.removeMover(i);
					score += 20;
					scoreText = "" + score;
					if (world.level.remainingCount <= 0)
						endTimer = 75;
				}
			}
			break;
		case 16:
			message += Texts.getText(18);
			// Makes the active actor visible again.
			actors[activeIndex].visible = true;

			break;

		case 64:
			message += Texts.getText(19);
			// Doubles the active actor's scale for 100 frames, counted down in updateActors.
			actors[activeIndex].scale = 2;
			actors[activeIndex].boostTime = 100;
			if ((world.state & 64) == 0) world.state += 64;
			break;
		case 128:
			message += Texts.getText(23);
			
			world.level.spawnMovingSprites();
			break;
		case 256:
			message += Texts.getText(25);
			score += 50;
			scoreText = "" + score;
			break;

		case 512:
			message += Texts.getText(27);
			// Adds 30 to the level's breakDelay.
			world.level.breakDelay +=30;

			break;
		}

	}
	
	/**
	 * During play, a level with items remaining is updated and drawn. With none left, stage 4 or
	 * higher shows the win screen, and a positive endTimer shows the next-level screen. In the
	 * menu, fadeStep chooses the transition phase. Every path ends with flushGraphics.
	 */
	private final void render(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (!inMenu) {
			if(world.level.remainingCount>0){
				try {
				// An exception in update or paint is printed and the frame still draws the sprites
				// and HUD.
				updateActors();
				
					layers.paint(g, 0, 0);
						// speed is cleared after every frame, so an actor only moves while UP or
						// DOWN is held: each held frame sets it to 1 or -1 again, and a released
						// key leaves it at 0.
						actors[activeIndex].speed = 0;
				} catch (Exception e) {
					e.printStackTrace();

				}

				drawCrates(g);
				drawActors(g);

				drawTargets(g);

				drawArrows(g);
				drawMessage(g);

				/* Draw collected items */
				g.setColor(0, 0, 255);
				g.setFont(hudFont);
				hudSprite.paint(g);
				g.drawString(scoreText, 25, 0, Graphics.TOP|Graphics.LEFT);
			}else if(stage >= 4){
				// First win frame only: submit the score and empty the layer manager.
				if(!ended){submitScore();
					 /* clean up all layers */
					int size = layers.getSize();
					// Always removes index 0, because each removal shifts the remaining layers
					// down, so size removals empty it.
					for (int i = 0; i < size; i++) {
						Layer layer = layers.getLayerAt(0);
						layers.remove(layer);
					}
				}
					
				drawWinScreen(g);
			}else if (endTimer > 0) {
				// This screen stays until Fire, because handleInput only moves on when endTimer is
				// positive.
				drawLevelIntro(g);
			}
			
		} else {

			
			// fadeStep is capped at 100 and reset to 0 by returnToMenu. From 1 to 40 the level layer
			// slides. From 41 to 69 the menu shows with a sliding snapshot over it. From 70 on,
			// only the menu shows.
			fadeStep++;
			if (fadeStep > 100) {
				fadeStep = 100;
			}

			if (fadeStep > 40) {
				drawMenu(g);
				if (fadeStep < 70) {
					// The snapshot is built only once per fade, because returnToMenu nulls
					// bufferImage. Later frames only move it by the slide step.
					if (bufferImage == null) {
						slideX=0;
						slideY=0;
						
						bufferImage = Image.createImage(screenWidth, screenHeight);
						Graphics bg = bufferImage.getGraphics();

						bg.setColor(0, 0, 0);
						bg.fillRect(0, 0, screenWidth, screenHeight);
						bg.setColor(100, 255, 100);
						bg.setFont(hudFont);
						

						try {
							layers.paint(bg, 0, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
						// insertIndex is -1 when no rank was reached. Otherwise it indexes
						// rankTitles.
						if(highScores.insertIndex>-1){
							bg.setFont(textFont);
							/* Draw text */
							bg.setColor(0x5050FF);
							String txt=Texts.getText(28)+RankScreen.rankTitles[highScores.insertIndex]+"!";
							bg.drawString(txt,
									(screenWidth - textFont
											.stringWidth(txt))
											/ 2, screenHeight/2,
									Graphics.TOP |Graphics.LEFT);
						}else{
							bg.setFont(titleFont);
							/* Draw text */
							bg.setColor(0x5050FF);
							String txt=Texts.getText(30);
							bg.drawString(txt,
									(screenWidth - titleFont
											.stringWidth(txt))
											/ 2, screenHeight/2,
									Graphics.TOP |Graphics.LEFT);
						}

					}else frameDelay=150; 
					
					
					try {
						// Each frame the slide moves a fortieth of the effect layer along
						// world.lastDirection. Example: a 320 px high layer with direction 0 moves
						// 8 px down per frame.
						switch(world.lastDirection){
						case 0:
							slideY += ((world.level.effectLayer.getHeight())/40);
							break;
						case 1:
							slideX += -((world.level.effectLayer.getWidth())/40);
							break;
						case 2:
							slideY += - ((world.level.effectLayer.getHeight())/40);
							break;
						case 3:
							slideX += ((world.level.effectLayer.getWidth())/40);
							break;
						}
						frameDelay=70; 
						g.drawImage(bufferImage, slideX, slideY, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
			}else{
				frameDelay=70; 
			// Phase 1 to 40: the effect layer slides in from the off-screen start that
			// returnToMenu set. Example: with direction 0 and height 320, it starts at -320 and
			// adds 8 px a frame, reaching 0 after 40 frames.
			switch(world.lastDirection){
			case 0:
				slideY += ((world.level.effectLayer.getHeight())/40);
				break;
			case 1:
				slideX += -((world.level.effectLayer.getWidth())/40);
				break;
			case 2:
				slideY += - ((world.level.effectLayer.getHeight())/40);
				break;
			case 3:
				slideX += ((world.level.effectLayer.getWidth())/40);
				break;
			}
			// The effect layer was inserted at index 0 by returnToMenu, so it is painted over the
			// level layers.
			world.level.effectLayer.setPosition(slideX, slideY);

			try {
				layers.paint(g, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();

			}

			/* Draw collected items */
			g.setColor(0, 0, 255);
			g.setFont(hudFont);
			hudSprite.paint(g);
			g.drawString(scoreText, 25, 0, Graphics.TOP|Graphics.LEFT);
			
			// The rank line uses the title the player reached. Otherwise a fixed message is shown.
			if(highScores.insertIndex>-1){
				g.setFont(textFont);
				/* Draw text */
				g.setColor(0x5050FF);
				String txt=Texts.getText(31)+RankScreen.rankTitles[highScores.insertIndex]+"!";
				g.drawString(txt,
						(screenWidth - textFont
								.stringWidth(txt))
								/ 2, screenHeight/2,
						Graphics.TOP |Graphics.LEFT);
			}else{
				g.setFont(titleFont);
				/* Draw text */
				g.setColor(0x5050FF);
				String txt=Texts.getText(33);
				g.drawString(txt,
						(screenWidth - titleFont
								.stringWidth(txt))
								/ 2, screenHeight/2,
						Graphics.TOP |Graphics.LEFT);
			}
			
			
			}
		}

		/* Paint to screen */

		flushGraphics();
	}

	/**
	 * The level number shown is stage+1, so the zero-based stage appears as 1 and up.
	 */
	private void drawLevelIntro(Graphics g) {
		if (flashing && endTimer == 75) {
			endTimer--;
		}

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		
		/* Draw text */
		
		g.setFont(titleFont);
		g.setColor(0x5050FF);
		String txt = Texts.getText(34) + (stage + 1) + Texts.getText(35);
		g.drawString(txt,
				(screenWidth - titleFont
						.stringWidth(Texts.getText(34)
								+ (stage + 1) + Texts.getText(35)))
						/ 2, screenHeight/2,
				Graphics.TOP |Graphics.LEFT);

		
		g.setFont( textFont );
    	g.setColor(0xE0E0FF);
    	g.drawString(Texts.getText(36),  
    			(screenWidth- textFont.stringWidth(Texts.getText(36)))/2, 
    			screenHeight-textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * endTimer 1 makes the next Fire take the stage 4 or higher branch back to the menu. ended
	 * stops the cleanup in render from repeating.
	 */
	private void drawWinScreen(Graphics g) {
		endTimer = 1;
		ended = true;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(titleFont);
		String txt;
		g.setColor(0x5050FF);
		txt = Texts.getText(37);
		
		g.drawString(txt,
				(screenWidth - titleFont
						.stringWidth(txt))
						/ 2, screenHeight/2-10, 
				Graphics.TOP |Graphics.LEFT);
		
		g.setFont(textFont);
		txt = Texts.getText(38);
		
		g.drawString(txt,
				(screenWidth - textFont
						.stringWidth(txt))
						/ 2, screenHeight/2+textFont.getHeight()+5, 
				Graphics.TOP |Graphics.LEFT);

    	g.setColor(0xE0E0FF);
    	txt= Texts.getText(39);
    	g.drawString(txt,  
    			(screenWidth- textFont.stringWidth(txt))/2, 
    			screenHeight-textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		
		/* Draw collected items */
		g.setColor(0, 0, 255);
		g.setFont(hudFont);
		hudSprite.paint(g);
		g.drawString(scoreText, 25, 0, Graphics.TOP|Graphics.LEFT);

	}

	/**
	 * Starts the menu fade from step 0 and drops the actors. The effect layer goes to index 0, the
	 * topmost layer, and its start is placed one full layer size off-screen opposite to the
	 * direction the slide steps in render move it. It then covers that distance in 40 frames.
	 */
	private void returnToMenu() {
		inMenu = true;
		frameDelay = 100;
		fadeStep = 0;
		slideX = 0;
		slideY = 0;
		bufferImage = null;
		actors = null;
		
		world.level.remainingCount=1;
		
		layers.insert(world.level.effectLayer, 0);
		
		switch(world.lastDirection){
		case 0:
			slideX = 0;
			slideY = -world.level.effectLayer.getHeight();
			break;
		case 1:
			slideX = world.level.effectLayer.getWidth();
			slideY = 0;
			break;
		case 2:
			slideX = 0;
			slideY = world.level.effectLayer.getHeight();
			break;
		case 3:
			slideX = -world.level.effectLayer.getWidth();
			slideY = 0;
			break;
		}
		
	}

	/**
	 * Re-places every remaining entity on screen from its world position and the current offset.
	 */
	private final void syncPositions() {
		MapSprite[] entities = world.getEntities();
		for (int i = 0; i < entities.length; i++) {
			MapSprite e = entities[i];
			if (e == null) continue;

			e.setPosition(e.posX + world.offsetX, e.posY + world.offsetY);
		}
	}

	/**
	 * Needs a non-null actors array. It is called only on the play branch of render.
	 */
	private static void drawActors(final Graphics g) {

		for (int i = 0; i < actors.length; i++) {
			SegmentSprite actor = actors[i];
			actor.drawSegment(g);
		}
	}

	/**
	 * Null slots are consumed pickups or crates and are skipped.
	 */
	private final void drawCrates(final Graphics g) {

		MapSprite[] entities = world.getEntities();
		for (int i = 0; i < entities.length; i++) {
			final Sprite s=entities[i];
			if (s==null)continue;
			s.paint(g);
		}
	}

	/**
	 * Blinks only while state bit 2 is set. blinkPhase runs 2, 4, …, 20 and then wraps to 2, and
	 * boxes show only at 14 to 20, so four of every ten frames. Each box is blinkPhase pixels
	 * square, centred on the slot, with a red box 1 px inside it.
	 */
	private void drawTargets(final Graphics g) {

		if ((world.state & 2) == 0)
			return;

		blinkPhase += 2;

		if (blinkPhase > 20)
			blinkPhase = 2;

		for (int i = 0; i < world.level.moverCount; i++) {
			currentMover = world.level.movers[i];
			if (currentMover == null || !currentMover.active)
				continue;

			if (blinkPhase > 12) {
				/* Screen position of the slot's centre */
				int sX = currentMover.column * world.level.cellWidth + world.offsetX + world.level.cellWidth/2;
				int sY = currentMover.row * world.level.cellHeight + world.offsetY + world.level.cellHeight/2;

				/* Draw the selection box */
				g.setColor(233, 155, 0);

				g.drawRect(sX - (blinkPhase / 2), sY - (blinkPhase / 2),
						blinkPhase, blinkPhase);
				g.setColor(255, 0, 0);
				g.drawRect(sX - (blinkPhase / 2) + 1, sY - (blinkPhase / 2)
						+ 1, blinkPhase - 2, blinkPhase - 2);
			}

		}

	}
	
	private final void drawMessage(final Graphics g) {
		if (messageTimer > 0 && message != null) {
			
			messageTimer--;
			g.setColor(0, 0, 200);
			g.setFont(hudFont);
			// Centred horizontally, 30 px above the bottom edge.
			g.drawString(message, (screenWidth - hudFont
					.stringWidth(message)) / 2,
					(screenHeight - 30), Graphics.TOP
							| Graphics.LEFT);
		}
	}

	/**
	 * Shown while state bit 1 is set. arrowPhase steps down by 2 and resets to 20 once below zero,
	 * and arrows show only above 8, so six of every eleven frames. For each active slot, a
	 * straight (frame 3) or diagonal (frame 4) arrow is placed beside the actor on the side facing
	 * the slot.
	 */
	private void drawArrows(final Graphics g) {
		if ((world.state & 1) != 0) {
			int arrowSwitchSpeed = 2;
			arrowPhase -= arrowSwitchSpeed;

			if (arrowPhase < 0)
				arrowPhase = 20;

			if (arrowPhase > 8) {
				actorX = actors[activeIndex].baseX;
				actorY = actors[activeIndex].baseY;

				for (int i = 0; i < world.level.moverCount; i++) {
					Mover mover = world.level.movers[i];
					if(mover==null || !mover.active)
						continue;

					int sX = mover.column * world.level.cellWidth + world.offsetX + world.level.cellWidth/2;
					int sY = mover.row * world.level.cellHeight + world.offsetY + world.level.cellHeight/2;
					// A fresh sprite per slot starts with no transform, so a rotation set for one
					// slot never carries over to the next.
					arrowSprite = new Sprite(GameWorld.tilesImage, 24, 24);
					// deadZone is a 20 px dead zone on each axis. Inside it on both axes, no
					// arrow is drawn for that slot.
					if (actorX > sX + deadZone) {
						if (actorY > sY + deadZone) {
							arrowSprite.setPosition((actorX - arrowOffsetX),
									actorY - arrowOffsetY);
							arrowSprite.setFrame(4);
						} else if (actorY >= sY - deadZone) {
							arrowSprite.setFrame(3);

							arrowSprite.setPosition((actorX - arrowOffsetX),
									actorY);
						} else {
							arrowSprite.setPosition((actorX - arrowOffsetX),
									actorY + 24
											+ arrowOffsetY);
							arrowSprite.setFrame(4);
							arrowSprite.setTransform(Sprite.TRANS_ROT270);
						}
					} else if (actorX < sX - deadZone) {
						if (actorY > sY + deadZone) {
							arrowSprite.setPosition((actorX + 24
									+ arrowOffsetX), actorY
									- arrowOffsetY);

							arrowSprite.setFrame(4);
							arrowSprite.setTransform(Sprite.TRANS_ROT90);

						} else if (actorY >= sY - deadZone) {
							arrowSprite.setFrame(3);
							arrowSprite.setPosition((actorX + 24
									+ arrowOffsetX), actorY
									+ 24);
							arrowSprite.setTransform(Sprite.TRANS_ROT180);

						} else {
							arrowSprite.setPosition((actorX + 24
									+ arrowOffsetX), actorY
									+ arrowOffsetY
									+ 24);
							arrowSprite.setFrame(4);

							arrowSprite.setTransform(Sprite.TRANS_ROT180);
							

						}
					} else {
						// vertical arrows

						if (actorY < sY - deadZone) {
							arrowSprite.setFrame(3);
							arrowSprite.setPosition(actorX, actorY
									+ arrowOffsetY + 24);
							arrowSprite.setTransform(Sprite.TRANS_ROT270);

						} else if (actorY > sY + deadZone) {
							arrowSprite.setFrame(3);
							arrowSprite.setPosition(actorX + 24,
									actorY - arrowOffsetY);
									
							arrowSprite.setTransform(Sprite.TRANS_ROT90);

						} else {
							continue;
						}
					}

					arrowSprite.paint(g);

				}

			}

		}
	}

	/**
	 * Draws the centred logo, then the rows. Every highlight bar is as wide as the second item
	 * plus two spaces, so the bars match in width. The selected row is drawn twice, 2 px apart, in
	 * two colours.
	 */
	private final void drawMenu(final Graphics g) {

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		try {
			g.drawImage(logoImage, (screenWidth - logoImage.getWidth())/ 2,(screenHeight - logoImage.getHeight())/ 2, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < menuItems.length; i++) {

			if (i == menuIndex) {

				g.setColor(0xAAAA);
				g.fillRoundRect((screenWidth - titleFont
						.stringWidth(menuItems[1] + "  ")) / 2, menuTop + (i * titleFont.getHeight()) + menuSpacing, titleFont
						.stringWidth(menuItems[1] + "  "), titleFont
						.getHeight() + 1, 0, 0);
				g.setColor(0x5050FF);
				g
						.drawRoundRect((screenWidth - titleFont
								.stringWidth(menuItems[1] + "  ")) / 2, menuTop + (i * titleFont.getHeight()) + menuSpacing,
								titleFont.stringWidth(menuItems[1] + "  "),
								titleFont.getHeight() + 1, 0, 0);
				
				/* Draw text */
				
				g.setFont(titleFont);
				g.setColor(0x5050FF);
				g.drawString(menuItems[i],
						(screenWidth - titleFont
								.stringWidth(menuItems[i]))
								/ 2, menuTop +  (i * titleFont.getHeight()) + menuSpacing,
						Graphics.TOP |Graphics.LEFT);
				

				g.setColor(0xE0E0FF);
				
				g.drawString(menuItems[i],
						(screenWidth - titleFont
										.stringWidth(menuItems[i]))
										/ 2 + 2, menuTop +  (i * titleFont.getHeight()) + 2 + menuSpacing,
										Graphics.TOP |Graphics.LEFT);
				
				
				
			}else{
				g.setFont( textFont );
				g.setColor(0xE0E0FF);
				g.drawString(menuItems[i],
						(screenWidth - textFont
								.stringWidth(menuItems[i]))
								/ 2 , menuTop + (i * titleFont.getHeight()) + menuSpacing,
						Graphics.TOP  |Graphics.LEFT);
			}

		}
	}

	/**
	 * Increases the number of actors by one
	 */
	private void addActor() {
		// Copies the current actors into an array one slot longer and puts the new actor at the
		// level's second start position.
		SegmentSprite[] biggerArray = new SegmentSprite[actors.length + 1];

		/* Copy the original sprites into the new array */
		for (int i = 0; i < actors.length; i++) {

			/* Copy the sprite across */
			biggerArray[i] = actors[i];

		}

		try {
			SegmentSprite segment = new SegmentSprite(0, 0, 0);
			segment.baseX = world.level.startPositions[1][0];
			segment.baseY = world.level.startPositions[1][1];
			segment.updatePosition();
			segment.position=0;

			biggerArray[biggerArray.length - 1] = segment;

		} catch (java.io.IOException io) {
			io.printStackTrace();
		}

		actors = biggerArray;
	}

	/**
	 * Creates a single actor at the level's first start position and centres the world offset on
	 * it. switchActor then wraps activeIndex to 0 and puts the actor at the screen centre.
	 * Example: baseX 300 on a 240 px screen gives offsetX -180, and switchActor recovers baseX
	 * 180+120=300, so the offset stays -180.
	 */
	public final void spawnActors() {

	/* Create the starting actor */
		actors = new SegmentSprite[1];

		for (int i = 0; i < actors.length; i++) {


			try {
				SegmentSprite segment = new SegmentSprite(0, 0, 0);
				segment.baseX = world.level.startPositions[0][0];
				segment.baseY = world.level.startPositions[0][1];
				segment.setPosition(getWidth()/2,getHeight()/2);
				segment.position=0;

				actors[i] = segment;
				world.setOffset(-segment.baseX + getWidth() / 2, -segment.baseY
						+ getHeight() / 2);

			} catch (java.io.IOException io) {
				io.printStackTrace();
			}

			switchActor();
		}

	}

	/**
	 * Empties the layer manager, loads the level (a failure is only printed), spawns its actor and
	 * adds the three level layers. Appending puts the ground layer at index 0, the topmost, and
	 * the decor layer at the bottom.
	 */
	public final void startLevel(int level) {
		/* clean up all layers */
		int size = layers.getSize();
		for (int i = 0; i < size; i++) {
			Layer layer = layers.getLayerAt(0);
			layers.remove(layer);
		}
		message=null;

		/* Load the requested level */
		try {
			world.loadLevel(level);
		} catch (Exception e) {
			e.printStackTrace();
		}

		spawnActors();

		layers.append(world.getGroundLayer());
		layers.append(world.getOverlayLayer());
		layers.append(world.getDecorLayer());

	}
}
