/*
 * Runs a two-player naval battle on 10×10 grids: update() moves gameStep from unit allocation
 * through ship placement for each player to play, and paint() draws the current step; start() must
 * run first and stop() frees the shared static arrays. Each player has layer player * 2 for its
 * own fleet and player * 2 + 1 for its view of the opponent. In play, setTurnState drives turns,
 * shoot only records shots, and updateReplay later applies them through fireAt and timed effects.
 * In playMode 3 player 1 is computer-driven, choosing targets from a byte board that fireAt keeps
 * up to date.
 */
import java.io.DataInputStream;

public final class BoardGame {

	// AI tracking state
	private static int mode;
	/**
	 * Next planning phase for the computer, set by fireAt after a hit or a sink and by stepPlan
	 * when a line search ends; it takes effect on the following computer turn.
	 */
	private static int phase;
	// AI view of the opponent board, one byte per cell: 1 tried, 2 ship, 4 hit, 8 chasing
	private static byte[] board;
	/**
	 * Number of non-ship cells not yet marked tried; counted when the board is built and lowered
	 * only by markSeen.
	 */
	private static int openCells;
	/**
	 * Ship cells of player 0 not yet hit, counted at the start of play and lowered in fireAt the
	 * first time a tried ship cell gets bit 4.
	 */
	private static int shipCellsLeft;
	/**
	 * Taken from secondCharacter; picks a 91-byte block of moveTable, a 243-byte block of
	 * specialPatterns and two specialChance entries.
	 */
	private static int level;
	private static int aiTurns;
	/**
	 * Row 0..6 within the level block of moveTable, rerolled by rollStage whenever a pattern runs
	 * out.
	 */
	private static int stage;
	/**
	 * Scratch list reused by the planners: findCells stores (x, y) byte pairs and addCandidate
	 * stores (from x, from y, x, y) groups; it is set to null after each use.
	 */
	private static byte[] candidates;
	private static int candidateCount;
	/**
	 * Shots left in the current moveTable pattern; loaded from byte 9 of the row and lowered once
	 * per planned shot.
	 */
	private static byte hints;
	/**
	 * Position walked by planMove while it follows the step stored in bytes 10 and 11 of the
	 * current row.
	 */
	private static byte cursorX;
	private static byte cursorY;
	/**
	 * The hit cell a neighbour was chosen from; together with goalX and goalY it gives the unit
	 * step that stepPlan repeats along a line.
	 */
	private static byte startX;
	private static byte startY;
	private static byte goalX;
	private static byte goalY;
	/**
	 * Current probe position of stepPlan, starting at the goal cell.
	 */
	private static byte posX;
	private static byte posY;
	private static byte stepX;
	private static byte stepY;
	/**
	 * Either 1 or -1; multiplies the step so stepPlan can search the other side of the start cell
	 * after a miss.
	 */
	private static byte direction;
	/**
	 * Cell the computer fires at this turn; setTurnState(3) seeds it with 5, 5 and copies it into
	 * cursor after planning.
	 */
	private static byte lastY;
	private static byte lastX;
	/**
	 * 0 for an ordinary computer shot, otherwise the charge level 1 to 3 whose pattern is fired.
	 */
	private static byte specialLevel = 0;

	// map layout
	private static int mapResourceId;
	/**
	 * Five ints per rectangle read from the map stream: x, y, width, height and colour, drawn by
	 * drawMap before the tiles.
	 */
	private static int[] mapRects;
	/**
	 * Eight ints per object: x, y, type, image id (-1 for none) and absolute bounds left, top,
	 * right, bottom used for view culling.
	 */
	private static int[] mapObjects;
	/**
	 * Ten points of two ints built by loadMap from object hotspots: 0 and 1 are the origins of the
	 * side-0 and side-1 boards, 2 to 5 are per-cell steps relative to them, and 6 to 9 are camera
	 * points already shifted into 16.16 fixed point.
	 */
	private static int[] anchors;
	private static int mapVariant;

	// results panel
	private static final int[] RULER_TINTS = { -8947866, -5592440, -3355478, -3355478, -6710921 };
	/**
	 * Triples of image id and x and y signs; paint places each image 117 pixels across and 70
	 * pixels down from the panel centre in the signed directions.
	 */
	private static final int[] ANCHOR_TABLE = { 83, -1, -1, 84, 1, -1, 85, -1, 1, 86, 1, 1 };
	/**
	 * Horizontal centre of the results panel in pixels; setState(0) parks it at 360 and opening
	 * slides it to 120.
	 */
	private static int panelRaw = 120;
	/**
	 * While false the panel neither takes input in updatePanel nor is drawn in paint.
	 */
	private static boolean running;
	private static boolean blinkOn = true;
	/**
	 * True when no entry group holds data, so paint shows a message instead of a page.
	 */
	private static boolean finished;
	/**
	 * Number of pages, one per used 20-int group of entries, never below 1.
	 */
	private static int maxPage = 5;
	private static int pageNo = 1;
	/**
	 * Panel state: 0 closed, 1 sliding in, 2 open for paging, 3 sliding out.
	 */
	private static int state;
	private static int stateTicks;
	/**
	 * 100 ints filled by addEntry and read by drawEntryGroup; a zero first int marks a free group
	 * or slot, which works because ship kinds start at 1.
	 */
	private static int[] entries;
	private static String textBuffer;

	// turn timer
	private static int turnTimeLimit;
	/**
	 * Counts down with the frame time toward zero; isTimeUp reports true once it reaches zero, and
	 * shoot reloads it to turnTimeLimit so the next shot must wait.
	 */
	private static int score;
	/**
	 * Milliseconds left in a timed turn; paint rounds it up to whole seconds, so 2500 is shown as
	 * 3.
	 */
	private static int timeLeft;
	/**
	 * True while timeLeft is counting; cleared when it reaches zero or a pattern shot ends the
	 * turn.
	 */
	private static boolean active;
	private static boolean paused;

	/**
	 * Four units of 9 ints; a unit index is the int offset, so unit / 9 gives its layer.
	 */
	private static int[] units;
	/**
	 * One 1500-int array per layer, 100 cells of 15 ints, allocated by allocUnit.
	 */
	private static int[][] cells;

	// camera
	private static int cameraX;
	private static int cameraY;
	private static int cameraStartX;
	private static int cameraStartY;
	/**
	 * Array the camera follows in mode 2, together with the two indices holding its x and y;
	 * followDivisor sets how fast it closes in.
	 */
	private static int[] followTarget;
	private static int followXIndex;
	private static int followYIndex;
	private static int followDivisor;
	/**
	 * 2 makes updateCamera ease toward followTarget; every other value leaves the camera where it
	 * is apart from clamping.
	 */
	private static int cameraMode;
	/**
	 * Scratch 16.16 point used as a follow target when the camera must look somewhere other than
	 * an anchor or the cursor.
	 */
	private static int[] cameraPoint = new int[2];

	/**
	 * Shared id of every effect spawned for one shot; spawnShotEffects stores it in field 14 of
	 * the shot cell and increments it once at the end.
	 */
	private static int nextEffectId;
	/**
	 * Top-level step: 0 allocation, 1 and 2 ship placement for players 0 and 1, 3 play.
	 */
	private static int gameStep;
	private static int gameStepTicks;
	private static int totalTicks;
	/**
	 * Play sub-state chosen by setTurnState; turnStateTicks counts time since the last change and
	 * drives the 500 and 800 ms pauses.
	 */
	private static int turnState;
	private static int turnStateTicks;
	private static int turnTicks;
	/**
	 * Time each player spends in play, accumulated per frame and stored as stat 3 when the game
	 * ends.
	 */
	private static int firstPlayerTime;
	private static int secondPlayerTime;
	private static int currentPlayer;
	private static boolean shotPending;
	/**
	 * Set in paint once the camera stops and cleared when soft key 4 switches boards, so scroll
	 * arrows appear only after the camera settles.
	 */
	private static boolean cursorShown;
	/**
	 * Set by fireAt on any ship hit and on a sink; cleared when the turn flow leaves states 5, 14
	 * or 17.
	 */
	private static boolean hitThisTurn;
	private static boolean sunkThisTurn;
	/**
	 * Set when a pattern shot is fired; the extra-turn rules of ruleSet 7 and 9 stop once it is
	 * true.
	 */
	private static boolean specialUsed;
	private static byte firstShipsLeft;
	private static byte secondShipsLeft;
	/**
	 * -1 while both fleets float, otherwise the winning player as returned by checkWinner.
	 */
	private static byte winner;
	/**
	 * Shots still allowed this turn; refillShots sets it and leaving state 3 or 9 lowers it by
	 * one.
	 */
	private static byte shotsLeft;
	private static int resultTextId;
	/**
	 * Set when the final result dialog opens; from then on the dialog keys no longer scroll text.
	 */
	private static boolean dialogShown = false;
	/**
	 * 100 slots of 22 ints; a slot is free when its first int is 0.
	 */
	private static int[] effects;
	/**
	 * Two player records of 10 ints each, addressed as player * 10.
	 */
	private static int[] players;

	// fleet setup
	private static int setupState;
	/**
	 * Fleet entry offsets in placement order, so placedShips[currentShip] finds the ship being
	 * moved.
	 */
	private static int[] placedShips;
	private static byte shipsPlaced;
	private static byte shipCount;
	private static byte currentShip;
	/**
	 * Board cell of the ship being placed; the footprint grows right and toward smaller y from it.
	 */
	private static byte placeX;
	private static byte placeY;
	/**
	 * Half the current ship's width, added to placeX so the cursor and camera aim at the ship's
	 * middle.
	 */
	private static byte placeOffset;
	private static byte setupPlayer;
	/**
	 * Own layer of the setup player, always setupPlayer * 2.
	 */
	private static byte setupLayer;

	// special attack charge
	private static int chargeState;
	private static int chargeTicks;
	/**
	 * Cumulative thresholds in hundredths, set when play starts; chargeLevel compares a charge
	 * value against them.
	 */
	private static int chargeLevel1;
	private static int chargeLevel2;
	private static int chargeLevel3;
	/**
	 * Charge gained per counted miss and hit, also in hundredths.
	 */
	private static int chargeMiss;
	private static int chargeHit;
	private static boolean chargeBlink;
	private static int chargePlayer;
	/**
	 * Actual charge per player; chargeShown and chargeLevelShown only trail it for the meter
	 * animation.
	 */
	private static int[] charge = new int[2];
	private static int chargeShown;
	private static int chargeLevelShown;

	/**
	 * Screen position computed by setDrawPos for the next draw call.
	 */
	private static int drawX;
	private static int drawY;
	/**
	 * Rows of five ints: a ship kind then four ids. stateImage returns one column of a row, and
	 * replay state 4 unloads column 1 for kinds already destroyed.
	 */
	private static final int[] STATE_IMAGES = { 1, 2821, 24, 25, 26, 2, 2819, 27, 28, 29, 3, 2820, 30, 31, 32, 4, 2818,
			33, 34, 35, 5, 2822, 36, 37, 38 };

	// shot replay
	private static int[] shots;
	private static int shotCount;
	/**
	 * Replay state: 0 idle, 1 pick the next shot, 2 pan the camera, 3 short wait, 4 result dialog,
	 * 5 to 8 effects running, 9 finishing a shot.
	 */
	private static int replayState;
	private static int replayStateTicks;
	private static int replayTicks;
	private static int replayDelta;
	private static int replayPlayer;
	/**
	 * True when the shot being replayed was made by the other player, so it lands on the viewer's
	 * own board.
	 */
	private static boolean replayOtherBoard;
	private static boolean replaySkipped;
	/**
	 * Five ints: column, row, unit, then the 16.16 world x and y of that cell used as a camera
	 * target.
	 */
	private static int[] cursor;

	/**
	 * Ship kinds in placement order, largest first; its length is the fleet size.
	 */
	private static int[] shipKinds = { 5, 4, 3, 2, 1 };
	/**
	 * Per-kind pixel offset, indexed by kind, added to y when marks or effects sit on a ship
	 * rather than on water.
	 */
	private static final int[] KIND_Y_OFFSETS;
	/**
	 * Two ints per kind at index kind * 2; their product is the cell count, and at rotation 0 the
	 * second is the width and the first the height. Kind 5 holds 1 and 5, so five cells laid out
	 * five wide.
	 */
	private static final int[] SHIP_DIMENSIONS;
	/**
	 * Per layer, ten fleet entries of 7 ints.
	 */
	private static int[][] fleets;
	private static final int[] HUD_DAMAGE_IMAGES;
	/**
	 * Two ints per kind and side at (kind - 1) * 2 + side, holding the cells still intact for the
	 * top HUD; the saved copy is taken at the start of a turn so it can be put back.
	 */
	private static int[] savedFleetHealth;
	private static int[] fleetHealth;
	/**
	 * Side and kind the top HUD blinks for damageBlinkTicks milliseconds after damageFleet.
	 */
	private static int damagedPlayer;
	private static int damagedKind;
	private static int damageBlinkTicks;
	/**
	 * Whose character and extras the bottom HUD shows, chosen when it slides in.
	 */
	private static int hudPlayer;
	private static boolean hudShowExtras;
	private static final int[] HUD_DAMAGE_STARTS;
	/**
	 * Two images per side, index side * 2 + mirrored.
	 */
	private static final int[] SPR_CLOCK;
	private static boolean topHudVisible;
	private static boolean bottomHudVisible;
	/**
	 * 0 idle, 1 sliding in, 2 sliding out; hudRequest holds the next request, which setHudAnim
	 * starts once the current slide ends.
	 */
	private static int hudAnim;
	private static int hudRequest;
	private static int hudTicks;
	/**
	 * Bit 1 selects the top HUD bar and bit 2 the bottom one.
	 */
	private static int hudParts;
	/**
	 * Pixel positions of the two HUD bars and the ends of their current 250 ms slide.
	 */
	private static int topHudPos;
	private static int topHudFrom;
	private static int topHudTo;
	private static int bottomHudPos;
	private static int bottomHudFrom;
	private static int bottomHudTo;
	private static EncodedText caption;
	/**
	 * Two images per character, index character * 2 + player.
	 */
	private static int[] SPR_DIR;
	/**
	 * Four level blocks of seven 13-byte rows. Byte 0 chooses a pattern row when nonzero or a
	 * near-ship search when zero; bytes 1 to 4 are x and y offsets around a ship cell, 5 to 8 an
	 * absolute x1, x2, y1, y2 box, 9 the pattern length, 10 and 11 the pattern step, and 12 the
	 * number of no-ship candidates planPathfind may drop.
	 */
	private static byte[] moveTable;
	/**
	 * Per-character cool-down in milliseconds for ruleSet 9.
	 */
	private static int[] turnTimes;
	/**
	 * Two percentages per level, for charge levels 1 and 2; level 3 always fires its pattern.
	 */
	private static int[] specialChance;
	/**
	 * 9×9 grids of 81 bytes, three per character (243 bytes), centred on the target cell; a
	 * nonzero byte puts that cell in the pattern and its value is the wave it fires in.
	 */
	private static byte[] specialPatterns;

	static {
		KIND_Y_OFFSETS = new int[] { 0, -15, -15, -20, -23, -23 };
		SHIP_DIMENSIONS = new int[] { 0, 0, 1, 2, 1, 3, 1, 3, 1, 4, 1, 5 };
		HUD_DAMAGE_IMAGES = new int[] { 92, 93, 94, 95, 102, 103, 104, 105, 106, 107, 96, 97, 98, 99, 100, 101,
				108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125 };
		HUD_DAMAGE_STARTS = new int[] { 0, 4, 10, 16, 24 };
		SPR_CLOCK = new int[] { 126, 127, 128, 129 };
		SPR_DIR = new int[] { 132, 133, 136, 137, 130, 131, 134, 135 };
		moveTable = new byte[] {
				1, 0, 0, 0, 0, 0, 9, 0, 9, 3, 1, 1, 1,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 3, -1, 1, 2,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 4, 1, -1, 1,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 4, -1, -1, 2,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 5, 2, 2, 2,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 5, -2, -2, 3,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 1, 1, 1, 1,

				0, -3, 3, -3, 3, 0, 0, 0, 0, 0, 0, 0, 1,
				0, -3, 3, -3, 4, 0, 0, 0, 0, 0, 0, 0, 1,
				0, -3, 3, -4, 4, 0, 0, 0, 0, 0, 0, 0, 1,
				0, -4, 4, -3, 3, 0, 0, 0, 0, 0, 0, 0, 2,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 5, 2, 2, 2,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 5, 2, 2, 2,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 1, 1, 1, 1,

				1, 0, 0, 0, 0, 0, 9, 0, 2, 5, 0, 2, 1,
				1, 0, 0, 0, 0, 0, 2, 0, 9, 5, 2, 0, 1,
				1, 0, 0, 0, 0, 0, 9, 0, 2, 4, 0, 2, 2,
				1, 0, 0, 0, 0, 0, 2, 0, 9, 4, 2, 0, 2,
				1, 0, 0, 0, 0, 0, 2, 0, 2, 4, 1, 2, 2,
				1, 0, 0, 0, 0, 7, 9, 7, 9, 4, -1, -2, 2,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 1, 1, 1, 1,

				1, 0, 0, 0, 0, 0, 9, 0, 4, 4, 0, 1, 1,
				1, 0, 0, 0, 0, 0, 4, 0, 9, 4, 1, 0, 1,
				1, 0, 0, 0, 0, 0, 9, 0, 2, 7, 0, 1, 2,
				1, 0, 0, 0, 0, 0, 2, 0, 9, 7, 1, 0, 2,
				1, 0, 0, 0, 0, 3, 4, 0, 1, 5, 0, 2, 2,
				1, 0, 0, 0, 0, 0, 1, 3, 4, 5, 2, 0, 2,
				1, 0, 0, 0, 0, 0, 9, 0, 9, 1, 1, 1, 1
		};
		turnTimes = new int[] { 1950, 2250, 1950, 1600 };
		specialChance = new int[] { 30, 50, 30, 60, 40, 60, 25, 40 };
		specialPatterns = new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 3, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 6, 0, 2, 0, 0,
				0, 0, 0, 6, 1, 6, 0, 0, 0,
				0, 0, 4, 0, 6, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 5, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 3, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 6, 0, 0, 0, 2, 0,
				0, 0, 0, 0, 6, 0, 6, 0, 0,
				0, 0, 0, 6, 1, 6, 0, 0, 0,
				0, 0, 6, 0, 6, 0, 0, 0, 0,
				0, 4, 0, 0, 0, 6, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 5, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 3, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 6, 0, 0, 0, 0, 0, 2,
				0, 0, 0, 6, 0, 0, 0, 6, 0,
				0, 0, 0, 0, 6, 0, 6, 0, 0,
				0, 0, 0, 6, 1, 6, 0, 0, 0,
				0, 0, 6, 0, 6, 0, 0, 0, 0,
				0, 6, 0, 0, 0, 6, 0, 0, 0,
				4, 0, 0, 0, 0, 0, 6, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 5, 0,

				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 2, 1, 2, 0, 0, 0,
				0, 0, 0, 1, 0, 1, 0, 0, 0,
				0, 0, 0, 2, 1, 2, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 1, 0, 1, 0, 0, 0,
				0, 0, 2, 0, 0, 0, 2, 0, 0,
				0, 0, 0, 1, 0, 1, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 3, 3, 2, 3, 3, 0, 0,
				0, 0, 3, 1, 0, 1, 3, 0, 0,
				0, 0, 2, 0, 0, 0, 2, 0, 0,
				0, 0, 3, 1, 0, 1, 3, 0, 0,
				0, 0, 3, 3, 2, 3, 3, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 3, 0, 1, 0, 3, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 4, 0, 2, 0, 4, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 3, 0, 1, 0, 3, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 4, 0, 2, 0, 4, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 0, 0, 5, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 4, 0, 2, 0, 4, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				5, 0, 3, 0, 1, 0, 3, 0, 5,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 4, 0, 2, 0, 4, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 5, 0, 0, 0, 0,

				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 3, 0, 1, 0, 3, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 3, 4, 1, 5, 6, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0,

				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 3, 0, 2, 0, 4, 0, 0,
				0, 0, 3, 0, 1, 0, 4, 0, 0,
				0, 0, 3, 0, 2, 0, 4, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0
		};
	}

	/**
	 * Picks a moveTable row for the current level; randomRange is used with an inclusive upper
	 * bound elsewhere (picking from 0 to count - 1), so this covers all seven rows.
	 */
	private static void rollStage() {
		stage = BSC4Midlet.randomRange(0, 6);
	}

	/**
	 * Collects every cell in the inclusive box x1..x2, y1..y2 whose board byte masked with mask
	 * equals value: mask 1 with value 0 selects untried cells, mask 7 with value 2 ship cells
	 * neither tried nor hit. The 200-byte buffer fits all 100 cells as pairs. With no match it
	 * drops the buffer and returns false.
	 */
	private static boolean findCells(int x1, int y1, int x2, int y2, int mask, int value) {
		candidates = new byte[200];
		candidateCount = 0;
		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				// Callers must pass a box already inside 0..9, since the index is not checked
				// here.
				if ((board[y * 10 + x] & mask) == value) {
					candidates[candidateCount << 1] = (byte) x;
					candidates[(candidateCount << 1) + 1] = (byte) y;
					candidateCount++;
				}
			}
		}
		if (candidateCount == 0) {
			candidates = null;
			return false;
		}
		return true;
	}

	/**
	 * Chooses the computer's next cell when no chase is active, storing it in lastX and lastY; if
	 * no rule finds a cell, the values seeded by setTurnState stay.
	 */
	private static void planMove() {
		// Each level spans 7 rows of 13 bytes, so level 1, stage 2 starts at byte 91 + 26 = 117.
		int entry = level * 13 * 7 + stage * 13;
		if (moveTable[entry] != 0) {
			int offset = entry;
			// With shots left in a pattern, keep stepping from the previous cell until an untried
			// cell is found.
			if (hints > 0) {
				boolean done = false;
				while (!done) {
					// continue the rolled pattern until off-board
					hints--;
					cursorX += moveTable[offset + 10];
					cursorY += moveTable[offset + 11];
					// Leaving the board ends the pattern: a new stage is rolled and planning
					// restarts from scratch.
					if (cursorX >= 0 && cursorX < 10 && cursorY >= 0 && cursorY < 10) {
						if ((board[cursorY * 10 + cursorX] & 1) == 0) {
							lastX = cursorX;
							lastY = cursorY;
							done = true;
						}
						continue;
					}
					hints = 0;
					rollStage();
					planMove();
					done = true;
				}
				return;
			}
			// Starting a fresh pattern: a random untried cell in the row's absolute box becomes
			// the pattern's first shot.
			offset += 5;
			byte x1 = moveTable[offset++];
			byte x2 = moveTable[offset++];
			byte y1 = moveTable[offset++];
			byte y2 = moveTable[offset++];
			hints = moveTable[offset];
			if (findCells(x1, y1, x2, y2, 1, 0) && candidateCount > 0) {
				int pick = BSC4Midlet.randomRange(0, candidateCount - 1);
				cursorX = candidates[pick << 1];
				cursorY = candidates[(pick << 1) + 1];
				lastX = cursorX;
				lastY = cursorY;
				hints--;
				return;
			}
			return;
		}
		// Near-ship mode: pick a random ship cell that has not been tried and aim somewhere in a
		// box around it.
		if (!findCells(0, 0, 9, 9, 7, 2)) {
			return;
		}
		int pick = BSC4Midlet.randomRange(0, candidateCount - 1);
		byte hitX = candidates[pick << 1];
		byte hitY = candidates[(pick << 1) + 1];
		candidates = null;
		int offset = entry + 1;
		byte x1 = (byte) (hitX + moveTable[offset++]);
		byte x2 = (byte) (hitX + moveTable[offset++]);
		byte y1 = (byte) (hitY + moveTable[offset++]);
		byte y2 = (byte) (hitY + moveTable[offset]);
		// The box is clamped to the board. With offsets -3 and +3 around a ship cell at x = 8, the
		// span 5..11 becomes left 5 and right 9.
		byte left = (byte) BSC4Midlet.clamp(x1, 0, x2);
		byte right = (byte) BSC4Midlet.clamp(x2, left, 9);
		byte top = (byte) BSC4Midlet.clamp(y1, 0, y2);
		byte bottom = (byte) BSC4Midlet.clamp(y2, top, 9);
		// An empty box gives a non-positive area and leaves the shot unchanged.
		if ((right + 1 - left) * (bottom + 1 - top) <= 0) {
			return;
		}
		if (!findCells(left, top, right, bottom, 1, 0)) {
			return;
		}
		if (candidateCount > 0) {
			int pick2 = BSC4Midlet.randomRange(0, candidateCount - 1);
			lastX = candidates[pick2 << 1];
			lastY = candidates[(pick2 << 1) + 1];
		}
		candidates = null;
	}

	/**
	 * Starts a chase: for every cell still marked chasing (bit 8) it lists untried orthogonal
	 * neighbours as (from, to) groups, then picks one and fixes start and goal so stepPlan can
	 * continue along that line on later turns.
	 */
	private static void planPathfind() {
		candidates = new byte[400];
		candidateCount = 0;
		for (int i = 0; i < 100; i++) {
			if ((board[i] & 8) != 0) {
				byte x = (byte) (i % 10);
				byte y = (byte) (i / 10);
				addCandidate(x, y, (byte) (x - 1), y);
				addCandidate(x, y, (byte) (x + 1), y);
				addCandidate(x, y, x, (byte) (y - 1));
				addCandidate(x, y, x, (byte) (y + 1));
			}
		}
		// No open neighbour around any chased hit, so planning falls back to the ordinary rules.
		if (candidateCount == 0) {
			resetPlan();
			return;
		}
		int entry = level * 13 * 7 + stage * 13;
		// Byte 12 of the current row limits how many no-ship candidates are removed before the
		// pick.
		int drops = moveTable[entry + 12];
		// Indices of candidates whose target holds no ship, the only ones the drop loop removes.
		int[] viable = new int[candidateCount];
		int viableCount = 0;
		for (int i = 0; i < candidateCount; i++) {
			byte x = candidates[(i << 2) + 2];
			int at = candidates[(i << 2) + 3] * 10 + x;
			if ((board[at] & 2) == 0) {
				viable[viableCount] = i;
				viableCount++;
			}
		}
		// drop some candidates that do not hit a ship
		while (drops > 0 && viableCount > 0) {
			int pick = BSC4Midlet.randomRange(0, viableCount - 1);
			int dropped = viable[pick];
			drops--;
			for (int i = 1; i < viableCount; i++) {
				if (i > pick) {
					viable[i - 1] = viable[i] - 1;
				}
			}
			viableCount--;
			for (int i = 1; i < candidateCount; i++) {
				if (i > dropped) {
					candidates[i - 1 << 2] = candidates[i << 2];
					candidates[(i - 1 << 2) + 1] = candidates[(i << 2) + 1];
					candidates[(i - 1 << 2) + 2] = candidates[(i << 2) + 2];
					candidates[(i - 1 << 2) + 3] = candidates[(i << 2) + 3];
				}
			}
			candidateCount--;
		}
		// The chosen neighbour is fired at now and becomes the first probe position for stepPlan.
		if (candidateCount > 0) {
			int pick = BSC4Midlet.randomRange(0, candidateCount - 1);
			lastX = candidates[(pick << 2) + 2];
			lastY = candidates[(pick << 2) + 3];
			startX = candidates[pick << 2];
			startY = candidates[(pick << 2) + 1];
			goalX = lastX;
			goalY = lastY;
			posX = goalX;
			posY = goalY;
		} else {
			resetPlan();
		}
		candidates = null;
	}

	/**
	 * Abandons any chase and plans with planMove using the current stage.
	 */
	private static void resetPlan() {
		candidates = null;
		mode = 0;
		planMove();
	}

	/**
	 * Continues along the line from start to goal, one cell per turn, turning round once. Example:
	 * start (4, 4) and goal (5, 4) give step (1, 0); a probe at (6, 4) holding water sends the
	 * next probe to (3, 4) with direction -1.
	 */
	private static void stepPlan() {
		stepX = (byte) (goalX - startX);
		stepY = (byte) (goalY - startY);
		posX += stepX * direction;
		posY += stepY * direction;
		boolean onBoard = posX >= 0 && posX < 10 && posY >= 0 && posY < 10;
		boolean free = false;
		boolean hitShip = false;
		// The ship bit comes from the board, which holds the true fleet layout.
		if (onBoard) {
			int at = posY * 10 + posX;
			hitShip = (board[at] & 2) != 0;
			free = (board[at] & 1) == 0;
		}
		if (onBoard && free) {
			lastX = posX;
			lastY = posY;
			// A miss on the forward side reverses to the other side of the start cell; a miss on
			// the way back ends the line and returns to neighbour search.
			if (!hitShip) {
				if (direction == 1) {
					posX = startX;
					posY = startY;
					direction = -1;
					return;
				}
				direction = 1;
				phase = 1;
				return;
			}
		} else {
			if (direction == 1) {
				posX = startX;
				posY = startY;
				direction = -1;
				stepPlan();
				return;
			}
			direction = 1;
			phase = 1;
			planPathfind();
		}
	}

	/**
	 * Appends neighbour (x, y) of (fromX, fromY) when it lies on the board and is untried;
	 * comparing each coordinate with its clamp is the bounds test.
	 */
	private static void addCandidate(byte fromX, byte fromY, byte x, byte y) {
		if (x == BSC4Midlet.clamp(x, 0, 9) && y == BSC4Midlet.clamp(y, 0, 9)) {
			int at = y * 10 + x;
			if ((board[at] & 1) == 0) {
				candidates[candidateCount << 2] = fromX;
				candidates[(candidateCount << 2) + 1] = fromY;
				candidates[(candidateCount << 2) + 2] = (byte) (at % 10);
				candidates[(candidateCount << 2) + 3] = (byte) (at / 10);
				candidateCount++;
			}
		}
	}

	/**
	 * Marks a computer shot as tried on the board; only the first mark of a non-ship cell lowers
	 * openCells.
	 */
	private static void markSeen(int x, int y) {
		int at = y * 10 + x;
		if ((board[at] & 1) == 0) {
			board[at] |= 1;
			if ((board[at] & 2) == 0) {
				openCells--;
			}
		}
	}

	/**
	 * Loads a map for a variant from the resource at mapResources[variant + mapIndex * 2], so map
	 * 0, variant 1 reads entry 1, reading rectangles, objects and anchors. anchors must already be
	 * allocated. Any read failure is swallowed, leaving the fields assigned before the failure.
	 */
	private static void loadMap(int mapIndex, int variant) {
		mapVariant = variant;
		mapResourceId = BSC4Midlet.mapResources[mapVariant + (mapIndex << 1)];
		BSC4Midlet.prepareMap(mapVariant);
		try {
			DataInputStream stream = Screen.openStream(mapResourceId);
			// The stream starts with six bytes and a header the loader skips, then a byte it
			// ignores.
			stream.skipBytes(6);
			BSC4Midlet.skipHeader(stream);
			stream.readUnsignedByte();
			int rectCount = stream.readUnsignedByte();
			int[] rects;
			if (rectCount != 0) {
				rects = new int[rectCount * 5];
				for (int i = 0; i < rectCount; i++) {
					int at = i * 5;
					rects[at] = stream.readShort();
					rects[at + 1] = stream.readShort();
					rects[at + 2] = stream.readShort();
					rects[at + 3] = stream.readShort();
					rects[at + 4] = stream.readInt();
				}
			} else {
				rects = null;
			}
			mapRects = rects;
			int objectCount = stream.readUnsignedByte();
			int[] objects;
			if (objectCount != 0) {
				objects = new int[objectCount << 3];
				for (int i = 0; i < objectCount; i++) {
					int at = i << 3;
					objects[at] = stream.readShort();
					objects[at + 1] = stream.readShort();
					objects[at + 2] = stream.readUnsignedByte();
					int image;
					// Types 0 and 1 get an image that depends on the variant; any other type has
					// none and zero-sized bounds, so drawMap never draws it but hotspotX still
					// finds its position.
					switch (objects[at + 2]) {
					case 0:
						image = 55 + mapVariant;
						break;
					case 1:
						image = 57 + mapVariant;
						break;
					default:
						image = -1;
						break;
					}
					objects[at + 3] = image;
					if (objects[at + 3] >= 0) {
						BSC4Midlet.spriteBounds(objects[at + 3], 0, objects, at + 4);
					} else {
						objects[at + 4] = 0;
						objects[at + 5] = 0;
						objects[at + 6] = 0;
						objects[at + 7] = 0;
					}
					// spriteBounds fills relative bounds; adding the object position turns them
					// into world bounds for culling.
					objects[at + 4] += objects[at];
					objects[at + 5] += objects[at + 1];
					objects[at + 6] += objects[at];
					objects[at + 7] += objects[at + 1];
				}
			} else {
				objects = null;
			}
			mapObjects = objects;
			// Types 0 and 1 are stored as they are; types 2 to 5 are stored relative to them so
			// allocUnit can use them as column and row steps, and 6 to 9 are stored in 16.16 for
			// the camera.
			for (int i = 0; i < 10; i++) {
				switch (i) {
				case 2:
				case 3:
					anchors[i << 1] = hotspotX(i) - hotspotX(0);
					anchors[(i << 1) + 1] = hotspotY(i) - hotspotY(0);
					break;
				case 4:
				case 5:
					anchors[i << 1] = hotspotX(i) - hotspotX(1);
					anchors[(i << 1) + 1] = hotspotY(i) - hotspotY(1);
					break;
				case 6:
				case 7:
				case 8:
				case 9:
					anchors[i << 1] = hotspotX(i) << 16;
					anchors[(i << 1) + 1] = hotspotY(i) << 16;
					break;
				default:
					anchors[i << 1] = hotspotX(i);
					anchors[(i << 1) + 1] = hotspotY(i);
					break;
				}
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the map data but keeps anchors, so units and camera targets built from them stay
	 * valid; hotspotX and hotspotY return 0 until the next loadMap.
	 */
	private static void unloadMap() {
		mapRects = null;
		mapObjects = null;
		BSC4Midlet.releaseMapImages();
		BSC4Midlet.freeMapData();
	}

	/**
	 * x of the first map object of the given type, or 0 when none exists or no map is loaded.
	 */
	private static int hotspotX(int type) {
		if (mapObjects != null) {
			for (int i = 0; i < mapObjects.length; i += 8) {
				if (mapObjects[i + 2] == type) {
					return mapObjects[i];
				}
			}
			return 0;
		}
		return 0;
	}

	private static int hotspotY(int type) {
		if (mapObjects != null) {
			for (int i = 0; i < mapObjects.length; i += 8) {
				if (mapObjects[i + 2] == type) {
					return mapObjects[i + 1];
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Second int of an anchor point; callers read the first int as anchors[index << 1].
	 */
	private static int anchorY(int index) {
		return anchors[(index << 1) + 1];
	}

	/**
	 * Empties every entry group and returns the panel to page 1.
	 */
	private static void clearEntries() {
		for (int i = 0; i < 100; i++) {
			entries[i] = 0;
		}
		pageNo = 1;
	}

	// entries hold up to five groups of 20 ints, four ints per shot
	private static void addEntry(int group, int column, int row, boolean hit) {
		int at = 0;
		while (at < entries.length && entries[at] != 0) {
			if (entries[at] != group) {
				at += 20;
				continue;
			}
			for (; at < entries.length && entries[at] != 0; at += 4) {
			}
			break;
		}
		if (at >= entries.length) {
			return;
		}
		entries[at] = group;
		entries[at + 1] = column;
		entries[at + 2] = row;
		entries[at + 3] = hit ? 1 : 0;
	}

	/**
	 * Calls leaveState for the old state first, then does the entry work for the new one and
	 * resets stateTicks.
	 */
	private static void setState(int newState) {
		leaveState(state);
		switch (newState) {
		case 0:
			panelRaw = 360;
			break;
		case 1:
			// Each used 20-int group is one page. Groups at 0 and 20 give maxPage 2; with none,
			// finished is set and one empty page is shown.
			maxPage = 0;
			pageNo = 1;
			finished = true;
			for (int i = 0; i < entries.length; i += 20) {
				if (entries[i] != 0) {
					maxPage++;
					finished = false;
				}
			}
			maxPage = maxPage == 0 ? 1 : maxPage;
			break;
		case 2:
			panelRaw = 120;
			// While the panel is open only keys 2 and 5 stay enabled; leaving state 2 restores
			// keys 2 and 4.
			BSC4Midlet.clearKeys();
			BSC4Midlet.enableKey(2);
			BSC4Midlet.enableKey(5);
			break;
		default:
			break;
		}
		state = newState;
		stateTicks = 0;
	}

	private static void leaveState(int oldState) {
		switch (oldState) {
		case 0:
		case 1:
			return;
		case 2:
			BSC4Midlet.clearKeys();
			BSC4Midlet.enableKey(2);
			BSC4Midlet.enableKey(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the panel by the frame time; the slide states last 500 ms and the open state
	 * handles confirm and paging.
	 */
	private static void updatePanel() {
		if (!running) {
			return;
		}
		stateTicks += AALMidlet.clampedDelta;
		switch (state) {
		case 0:
			if (isConfirmPressed()) {
				setState(1);
				return;
			}
			break;
		case 1:
			// Slides from 360 by -240, ending at 120 after 500 ms.
			panelRaw = BSC4Midlet.interpolate(stateTicks, 0, 500, 360, -240);
			if (stateTicks > 500) {
				setState(2);
				return;
			}
			break;
		case 2:
			if (isConfirmPressed()) {
				setState(3);
				return;
			}
			// Paging is clamped to 1..maxPage, so extra presses on the last page change nothing.
			if (BSC4Midlet.isKeyPressed(6) || BSC4Midlet.isSoftKeyPressed(5) || BSC4Midlet.isKeyPressed(1)) {
				pageNo++;
			}
			if (BSC4Midlet.isKeyPressed(5)) {
				pageNo--;
			}
			pageNo = BSC4Midlet.clamp(pageNo, 1, maxPage);
			return;
		case 3:
			panelRaw = BSC4Midlet.interpolate(stateTicks, 0, 500, 120, 240);
			if (stateTicks > 500) {
				setState(0);
			}
			break;
		default:
			break;
		}
	}

	private static boolean isPanelOpen() {
		if (state != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws up to five shot rows of one group, each 14 pixels lower. The label is the row as a
	 * letter followed by the column counted from 1, so row 2, column 6 reads C7.
	 */
	private static void drawEntryGroup(int start) {
		int left = panelRaw - 117;
		int y = 149;
		for (int i = start; i < start + 20; i += 4) {
			if (entries[i] != 0) {
				y += 14;
				BSC4Midlet.drawImage(91, left + 15, y);
				BSC4Midlet.setFont(0);
				textBuffer = "";
				BSC4Midlet.drawString(textBuffer = textBuffer + (char) (65 + entries[i + 2]) + (entries[i + 1] + 1),
						left + 27, y + 4 - 16, 36);
				// The image depends on whether the entry was recorded as a sinking shot.
				BSC4Midlet.drawImage(entries[i + 3] == 0 ? 89 : 90, left + 62, y);
			}
		}
	}

	/**
	 * The title text alternates with blinkOn; when not centred it is drawn 30 pixels further left.
	 */
	private static void drawPanelTitle(boolean centered) {
		BSC4Midlet.setFont(0);
		int textId = blinkOn ? 46 : 47;
		int shift = centered ? 0 : -30;
		BSC4Midlet.drawText(textId, panelRaw + shift - 30, 124, 3);
	}

	/**
	 * Draws one line per tint, each shifted by (dx, dy) from the previous one, giving a border
	 * RULER_TINTS.length pixels wide.
	 */
	private static void drawRuler(int x1, int y1, int x2, int y2, int dx, int dy) {
		for (int i = 0; i < RULER_TINTS.length; i++) {
			Screen.graphics.setColor(RULER_TINTS[i]);
			Screen.graphics.drawLine(x1 + dx * i, y1 + dy * i, x2 + dx * i, y2 + dy * i);
		}
	}

	/**
	 * With the panel open, confirm is key 11 or, while running and on the last page, key 1 or soft
	 * key 5, so those keys page forward before they close. With the panel closed only key 11
	 * counts.
	 */
	private static boolean isConfirmPressed() {
		if (isPanelOpen()) {
			if (!BSC4Midlet.isKeyPressed(11) && (!running
					|| !BSC4Midlet.isSoftKeyPressed(5) && !BSC4Midlet.isKeyPressed(1) || pageNo != maxPage)) {
				return false;
			}
			return true;
		}
		return BSC4Midlet.isKeyPressed(11);
	}

	/**
	 * Initialises only when the timer is inactive; score starts at 0, so isTimeUp is true until
	 * the first shot reloads it.
	 */
	private static void startTimer() {
		if (!active) {
			timeLeft = 10000;
			score = 0;
			active = true;
			paused = false;
		}
	}

	private static boolean isTimeUp() {
		if (score <= 0) {
			return true;
		}
		return false;
	}

	private static boolean hasTimeLeft() {
		if (active && timeLeft > 0) {
			return true;
		}
		return false;
	}

	// units hold 9 ints each: used, side, player, origin x/y, column step x/y, row step x/y
	private static int allocUnit(int player, int side) {
		// Claims the first free unit for player and side and returns its int offset, or -1 once
		// all four are taken. Side 0 takes anchors 2 and 3 as column and row steps from origin 0,
		// side 1 anchors 4 and 5 from origin 1, and a fresh cell array is allocated for the unit's
		// layer.
		for (int i = 0; i < units.length; i += 9) {
			if ((units[i] & 1) == 0) {
				units[i] = 1;
				units[i + 2] = player;
				units[i + 1] = side;
				units[i + 3] = hotspotX(side);
				units[i + 4] = hotspotY(side);
				if (side == 0) {
					units[i + 5] = anchors[2 << 1];
					units[i + 6] = anchorY(2);
					units[i + 7] = anchors[3 << 1];
					units[i + 8] = anchorY(3);
				} else {
					units[i + 5] = anchors[4 << 1];
					units[i + 6] = anchorY(4);
					units[i + 7] = anchors[5 << 1];
					units[i + 8] = anchorY(5);
				}
				cells[i / 9] = new int[100 * 15];
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fills every cell's world position from the unit's projection, the owner slot and an empty
	 * effect id; bit 8 is set on side-0 units and cleared otherwise, and drawCell draws ship
	 * sprites only where bit 8 is set.
	 */
	private static void fillUnitGrid(int unit, int playerSlot) {
		int layer = unit / 9;
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				int px = unitX(unit, x, y);
				int py = unitY(unit, x, y);
				boolean hidden = units[unit + 1] == 0;
				int at = cellIndex(x, y);
				if (hidden) {
					cells[layer][at] |= 8;
				} else {
					cells[layer][at] &= ~8;
				}
				cells[layer][at + 1] = px;
				cells[layer][at + 2] = py;
				cells[layer][at + 3] = playerSlot;
				cells[layer][at + 14] = -1;
			}
		}
	}

	/**
	 * Copies the fleet layout of one layer into another while keeping the destination's positions,
	 * owner and bit 8; at the start of play this puts each player's ships under the opponent's
	 * target view.
	 */
	private static void copyCells(int fromUnit, int toUnit) {
		int from = fromUnit / 9;
		int to = toUnit / 9;
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				int at = cellIndex(x, y);
				cells[to][at] = cells[from][at] & ~8 | cells[to][at] & 8;
				for (int k = 4; k < 15; k++) {
					cells[to][at + k] = cells[from][at + k];
				}
			}
		}
	}

	/**
	 * Projects a cell to world pixels: origin + column * column step + row * row step. With origin
	 * (100, 50), column step (10, 5) and row step (-10, 5), cell (2, 3) lands at (90, 75).
	 */
	private static int unitX(int unit, int x, int y) {
		return units[unit + 3] + x * units[unit + 5] + y * units[unit + 7];
	}

	private static int unitY(int unit, int x, int y) {
		return units[unit + 4] + x * units[unit + 6] + y * units[unit + 8];
	}

	/**
	 * Applies one replayed shot to a layer: updates the computer board when its own shot resolves,
	 * lowers ship health on the first hit of a cell, sets the shot bit, and on a hit decides
	 * whether the ship sank, marking all its cells and counting it lost, before listing the shot
	 * for the results panel.
	 */
	private static void fireAt(int unit, int x, int y) {
		int layer = unit / 9;
		// Turn state 4 replays the computer's shots, so only then are hits fed back into its
		// board.
		if (BSC4Midlet.playMode == 3 && turnState == 4) {
			int at = y * 10 + x;
			if ((board[at] & 1) != 0 && (board[at] & 2) != 0 && (board[at] & 4) == 0) {
				shipCellsLeft--;
				board[at] |= 4;
				board[at] |= 8;
				// After a first hit the next turn starts a neighbour search; a hit found by that
				// search starts a line search.
				if (mode == 0) {
					direction = 1;
					phase = 1;
				} else if (mode == 1) {
					phase = 2;
				}
			}
		}
		// Health drops only for an unshot ship cell, so replaying the same cell twice cannot count
		// twice.
		if (hasShip(layer, x, y) && !isShot(layer, x, y)) {
			int ship = cellShip(layer, x, y);
			fleets[layer][ship + 5]--;
		}
		cells[layer][cellIndex(x, y)] |= 2;
		if (hasShip(layer, x, y)) {
			hitThisTurn = true;
			int kind = shipKind(layer, cellShip(layer, x, y));
			boolean sunk;
			if (isSunk(layer, x, y)) {
				sunk = true;
			} else if (shipHealth(layer, cellShip(layer, x, y)) <= 0) {
				int ship = cellShip(layer, x, y);
				int sunkKind = shipKind(layer, ship);
				int rotation = shipRotation(layer, ship);
				int left = shipX(layer, ship);
				int top = shipY(layer, ship);
				for (int dx = 0; dx < shipWidth(sunkKind, rotation); dx++) {
					for (int dy = 0; dy > shipHeight(sunkKind, rotation); dy--) {
						setSunk(layer, dx + left, dy + top);
						// Sunk cells no longer need chasing; if no chased cell remains anywhere
						// the computer returns to ordinary planning, otherwise it keeps searching
						// around the others.
						if (BSC4Midlet.playMode != 2 && turnState == 4) {
							int cx = dx + left;
							int cy = dy + top;
							board[cy * 10 + cx] &= ~8;
							boolean chasing = false;
							for (int i = 0; i < 100 && !chasing; i++) {
								if ((board[i] & 8) != 0) {
									chasing = true;
								}
							}
							if (!chasing) {
								hints = 0;
								phase = 0;
							} else {
								phase = 1;
							}
						}
					}
				}
				// A side-0 layer holds the player's own ships and is counted only in playMode 3; a
				// side-1 layer holds a copy of the opponent's fleet, so the loss goes to the other
				// player through the same wrap call state 16 uses to switch players.
				if (BSC4Midlet.playMode == 3 && units[layer * 9 + 1] == 0) {
					loseShip(layer >> 1);
				} else if (units[layer * 9 + 1] == 1) {
					loseShip(BSC4Midlet.wrap(layer >> 1, 1, 0, 1));
				}
				sunk = true;
			} else {
				sunk = false;
			}
			if (sunk) {
				setSunk(layer, x, y);
				sunkThisTurn = true;
				addEntry(kind, x, y, true);
				return;
			}
			addEntry(kind, x, y, false);
		}
	}

	/**
	 * Moves a ship being placed to (x, y), optionally rotating it first: the old preview is
	 * cleared, the new footprint is written as preview, and its cells get flag 0x20 only when the
	 * footprint fits free on the board.
	 */
	private static void moveShip(int player, int ship, int x, int y, boolean rotate) {
		int layer = player << 1;
		int kind = shipKind(layer, ship);
		int rotation = shipRotation(layer, ship);
		int width = shipWidth(kind, rotation);
		int height = shipHeight(kind, rotation);
		for (int dx = 0; dx < width; dx++) {
			for (int dy = 0; dy > height; dy--) {
				clearPreviewCell(layer, dx + shipX(layer, ship), dy + shipY(layer, ship));
			}
		}
		if (rotate) {
			int turned = rotation == 0 ? 1 : 0;
			width = shipWidth(kind, turned);
			height = shipHeight(kind, turned);
			fleets[layer][ship + 6] = turned;
		}
		int part = 0;
		for (int dx = 0; dx < width; dx++) {
			for (int dy = 0; dy > height; dy--) {
				setPreviewCell(layer, dx + x, dy + y, ship, part, part, x, y);
				part++;
			}
		}
		fleets[layer][ship + 2] = x;
		fleets[layer][ship + 3] = y;
		if (fitsFree(layer, x, y, width, height)) {
			markFootprint(layer, x, y, width, height, true);
			return;
		}
		markFootprint(layer, x, y, width, height, false);
	}

	/**
	 * Lifts a ship into the preview fields (pickUp) or drops it from them onto the board. A drop
	 * is refused with false when the footprint leaves the board or overlaps a ship; every other
	 * call returns true.
	 */
	private static boolean toggleShip(int player, int ship, boolean pickUp) {
		int layer = player << 1;
		int kind = shipKind(layer, ship);
		int rotation = shipRotation(layer, ship);
		int width = shipWidth(kind, rotation);
		int height = shipHeight(kind, rotation);
		if (!pickUp && !fitsFree(layer, shipX(layer, ship), shipY(layer, ship), width, height)) {
			return false;
		}
		for (int dx = 0; dx < width; dx++) {
			for (int dy = 0; dy > height; dy--) {
				int x = dx + shipX(layer, ship);
				int y = dy + shipY(layer, ship);
				int at = cellIndex(x, y);
				if (pickUp) {
					// Picking up copies ship fields 4 to 8 into preview fields 9 to 13 before
					// clearing the ship fields and bit 1.
					cells[layer][at + 9] = cells[layer][at + 4];
					cells[layer][at + 10] = cells[layer][at + 5];
					cells[layer][at + 11] = cells[layer][at + 6];
					cells[layer][at + 12] = cells[layer][at + 7];
					cells[layer][at + 13] = cells[layer][at + 8];
					if (x >= 0 && x < 10 && y >= 0 && y < 10) {
						cells[layer][at + 4] = 0;
						cells[layer][at + 5] = 0;
						cells[layer][at + 6] = 0;
						cells[layer][at + 7] = 0;
						cells[layer][at + 8] = 0;
						cells[layer][at] &= ~1;
					}
					setPreview(layer, x, y);
					setInvalid(layer, x, y);
				} else {
					cells[layer][at + 4] = cells[layer][at + 9];
					cells[layer][at + 5] = cells[layer][at + 10];
					cells[layer][at + 6] = cells[layer][at + 11];
					cells[layer][at + 7] = cells[layer][at + 12];
					cells[layer][at + 8] = cells[layer][at + 13];
					cells[layer][at] |= 1;
					clearPreviewCell(layer, x, y);
				}
			}
		}
		return true;
	}

	/**
	 * Marks every shot cell of a layer as resolved (0x40) and every sunk cell with 0x80, so their
	 * marks stay drawn after the effects end.
	 */
	private static void revealShips(int unit) {
		int layer = unit / 9;
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				setRevealed(layer, x, y);
				if (isSunk(layer, x, y)) {
					if ((cellFlags(layer, x, y) & 4) != 0) {
						cells[layer][cellIndex(x, y)] |= 0x80;
					}
				}
			}
		}
	}

	/**
	 * True when every footprint cell is on the board and holds no ship; the footprint grows right
	 * by width and toward smaller y by the negative height.
	 */
	private static boolean fitsFree(int layer, int x, int y, int width, int height) {
		for (int dx = 0; dx < width; dx++) {
			for (int dy = 0; dy > height; dy--) {
				int cx = dx + x;
				int cy = dy + y;
				if (cx < 0 || cy < 0 || cx >= 10 || cy >= 10) {
					return false;
				}
				if (hasShip(layer, cx, cy)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Same footprint walk as fitsFree, but only the board edges are tested.
	 */
	private static boolean outOfBounds(int x, int y, int width, int height) {
		for (int dx = 0; dx < width; dx++) {
			for (int dy = 0; dy > height; dy--) {
				int cx = dx + x;
				int cy = dy + y;
				if (cx < 0 || cy < 0 || cx >= 10 || cy >= 10) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets flag 0x20 on the on-board footprint cells when invalid is true and clears it otherwise;
	 * drawPreview chooses between two marker images by that flag.
	 */
	private static void markFootprint(int layer, int x, int y, int width, int height, boolean invalid) {
		for (int dx = 0; dx < width; dx++) {
			for (int dy = 0; dy > height; dy--) {
				int cx = dx + x;
				int cy = dy + y;
				if (cx >= 0 && cy >= 0 && cx < 10 && cy < 10) {
					if (invalid) {
						setInvalid(layer, cx, cy);
					} else {
						cells[layer][cellIndex(cx, cy)] &= ~0x20;
					}
				}
			}
		}
	}

	/**
	 * Draws pending and sunk marks of the player's target layer, from row 9 down to row 0; cells
	 * with bit 8 set are skipped.
	 */
	private static void drawMarks(int player) {
		int layer = (player << 1) + 1;
		for (int row = 0; row < 10; row++) {
			for (int x = 0; x < 10; x++) {
				int y = 10 - (row + 1);
				int at = cellIndex(x, y);
				int flags = cells[layer][at];
				setDrawPos(cells[layer][at + 1], cells[layer][at + 2]);
				if ((flags & 8) == 0) {
					if ((flags & 0x100) != 0) {
						BSC4Midlet.drawImage(51, drawX, drawY);
					}
					if ((flags & 4) != 0 && (flags & 0x80) != 0) {
						BSC4Midlet.drawImage(52, drawX, drawY);
					}
				}
			}
		}
	}

	/**
	 * Draws the target layer before the own layer, then effects flagged to draw on top, but only
	 * while the replay is in an effect state.
	 */
	private static void drawBoardOf(int player) {
		drawLayer((player << 1) + 1);
		drawLayer(player << 1);
		if (replayShowsEffects()) {
			for (int i = 0; i < effects.length; i += 22) {
				if ((effects[i] & 2) != 0) {
					drawEffect(i, true);
				}
			}
		}
	}

	/**
	 * Side-1 layers are drawn from row 9 to row 0 and side-0 layers from row 0 to row 9.
	 */
	private static void drawLayer(int layer) {
		int unit = layer * 9;
		for (int row = 0; row < 10; row++) {
			for (int x = 0; x < 10; x++) {
				if (units[unit + 1] == 1) {
					drawCell(layer, x, 10 - (row + 1));
				} else {
					drawCell(layer, x, row);
				}
			}
		}
	}

	// each cell takes 15 ints: flags, x, y, owner, ship, part, part index, origin x, origin y,
	// a preview copy of the five ship fields and the id of the effect shown on it
	private static int cellIndex(int x, int y) {
		return (y * 10 + x) * 15;
	}

	/**
	 * Flag bits: 1 ship, 2 shot, 4 sunk, 8 side-0 board, 0x10 preview, 0x20 placement marker, 0x40
	 * resolved, 0x80 sunk mark shown, 0x100 shot pending replay.
	 */
	private static int cellFlags(int layer, int x, int y) {
		return cells[layer][cellIndex(x, y)];
	}

	private static int cellShip(int layer, int x, int y) {
		return cells[layer][cellIndex(x, y) + 4];
	}

	private static boolean hasShip(int layer, int x, int y) {
		if ((cells[layer][cellIndex(x, y)] & 1) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isShot(int layer, int x, int y) {
		if ((cells[layer][cellIndex(x, y)] & 2) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isSunk(int layer, int x, int y) {
		if ((cells[layer][cellIndex(x, y)] & 4) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isPending(int layer, int x, int y) {
		if ((cells[layer][cellIndex(x, y)] & 0x100) != 0) {
			return true;
		}
		return false;
	}

	private static void setPreview(int layer, int x, int y) {
		cells[layer][cellIndex(x, y)] |= 0x10;
	}

	private static void setSunk(int layer, int x, int y) {
		cells[layer][cellIndex(x, y)] |= 4;
	}

	private static void setRevealed(int layer, int x, int y) {
		if ((cellFlags(layer, x, y) & 2) != 0) {
			cells[layer][cellIndex(x, y)] |= 0x40;
		}
	}

	private static void setInvalid(int layer, int x, int y) {
		cells[layer][cellIndex(x, y)] |= 0x20;
	}

	private static void setPending(int layer, int x, int y) {
		cells[layer][cellIndex(x, y)] |= 0x100;
	}

	/**
	 * Writes preview ship data for one cell and sets 0x10; cells off the board are ignored, so a
	 * footprint hanging over the edge is only partly previewed.
	 */
	private static void setPreviewCell(int layer, int x, int y, int ship, int part, int partIndex, int originX,
			int originY) {
		if (x >= 0 && x < 10 && y >= 0 && y < 10) {
			int at = cellIndex(x, y);
			cells[layer][at + 9] = ship;
			cells[layer][at + 10] = part;
			cells[layer][at + 11] = partIndex;
			cells[layer][at + 12] = originX;
			cells[layer][at + 13] = originY;
			setPreview(layer, x, y);
		}
	}

	private static void clearPreviewCell(int layer, int x, int y) {
		if (x >= 0 && x < 10 && y >= 0 && y < 10) {
			int at = cellIndex(x, y);
			cells[layer][at + 9] = 0;
			cells[layer][at + 10] = 0;
			cells[layer][at + 11] = 0;
			cells[layer][at + 12] = 0;
			cells[layer][at + 13] = 0;
			cells[layer][cellIndex(x, y)] &= ~0x10;
		}
	}

	/**
	 * Draws one cell: a ship part on side-0 boards, any effect still running for its shot, and,
	 * once the shot is resolved, a mark that depends on ship or water and on the board side.
	 */
	private static void drawCell(int layer, int x, int y) {
		int at = cellIndex(x, y);
		int flags = cells[layer][at];
		int ship = cells[layer][at + 4];
		setDrawPos(cells[layer][at + 1], cells[layer][at + 2]);
		boolean hidden = (flags & 8) != 0;
		if (hidden && (flags & 1) != 0) {
			drawShip(layer, ship, cells[layer][at + 6], cells[layer][at + 5], (flags & 0x80) != 0);
		}
		setDrawPos(cells[layer][at + 1], cells[layer][at + 2]);
		int kind = shipKind(layer, ship);
		int effectId;
		// The cell keeps the id of its shot's effects; when none of them is active any more the
		// shot becomes resolved and the id is forgotten.
		if ((flags & 2) != 0 && (flags & 0x40) == 0 && (effectId = cells[layer][at + 14]) >= 0) {
			boolean alive = false;
			for (int i = 0; i < effects.length; i += 22) {
				if (effects[i + 1] == effectId && effects[i] != 0) {
					alive = true;
					break;
				}
			}
			if (!alive) {
				cells[layer][at] |= 0x40;
				cells[layer][cellIndex(x, y) + 14] = -1;
			} else if (replayShowsEffects()) {
				for (int i = 0; i < effects.length; i += 22) {
					if (effects[i + 1] == effectId && (effects[i] & 2) != 0) {
						drawEffect(i, false);
					}
				}
			}
		}
		// Resolved shots get a mark unless a side-0 cell already shows the sunk mark; on side-0
		// boards a ship mark is moved by the kind's y offset.
		if (((flags & 0x80) == 0 || !hidden) && (flags & 2) != 0 && (flags & 0x40) != 0) {
			if ((flags & 1) != 0) {
				if (!hidden) {
					BSC4Midlet.drawImage(62, drawX, drawY);
					return;
				}
				drawY += KIND_Y_OFFSETS[kind];
				BSC4Midlet.drawImage(60, drawX, drawY);
			} else {
				if (hidden) {
					BSC4Midlet.drawImage(59, drawX, drawY);
					return;
				}
				BSC4Midlet.drawImage(61, drawX, drawY);
			}
		}
	}

	/**
	 * Eases toward the followed point in mode 2, closing 1/followDivisor of the gap each update,
	 * so 1/8 of an 800-unit gap moves 100; then both camera points are clamped so the screen stays
	 * inside the world.
	 */
	public static void updateCamera() {
		switch (cameraMode) {
		case 2: {
			// Subtracting half the screen makes the followed point the screen centre.
			int targetX = followTarget[followXIndex] - (BSC4Midlet.screenWidth / 2 << 16);
			int targetY = followTarget[followYIndex] - (BSC4Midlet.screenHeight / 2 << 16);
			cameraX += (targetX - cameraX) / followDivisor;
			cameraY += (targetY - cameraY) / followDivisor;
			break;
		}
		default:
			break;
		}
		int maxX = BSC4Midlet.worldWidth - BSC4Midlet.screenWidth << 16;
		int maxY = BSC4Midlet.worldHeight - BSC4Midlet.screenHeight << 16;
		cameraX = BSC4Midlet.clamp(cameraX, 0, maxX);
		cameraY = BSC4Midlet.clamp(cameraY, 0, maxY);
		cameraStartX = BSC4Midlet.clamp(cameraStartX, 0, maxX);
		cameraStartY = BSC4Midlet.clamp(cameraStartY, 0, maxY);
	}

	private static void followPoint(int[] target, int xIndex, int yIndex, int divisor) {
		cameraMode = 2;
		followTarget = target;
		followXIndex = xIndex;
		followYIndex = yIndex;
		followDivisor = divisor;
	}

	/**
	 * Follows anchor index of target with divisor 8; in the anchors array these are the 16.16
	 * camera points 6 to 9.
	 */
	private static void followAnchor(int[] target, int index) {
		cameraMode = 2;
		followTarget = target;
		followXIndex = index << 1;
		followYIndex = (index << 1) + 1;
		followDivisor = 8;
	}

	/**
	 * In mode 2, compares the camera with its target in whole pixels and counts a gap of up to 2
	 * pixels on each axis as arrived; other modes never report movement.
	 */
	private static boolean isCameraMoving() {
		switch (cameraMode) {
		case 2: {
			int targetX = followTarget[followXIndex] - (BSC4Midlet.screenWidth / 2 << 16) >> 16;
			int targetY = followTarget[followYIndex] - (BSC4Midlet.screenHeight / 2 << 16) >> 16;
			int x = cameraX >> 16;
			int y = cameraY >> 16;
			if (isNear(targetX, x, 2) && isNear(targetY, y, 2)) {
				return false;
			}
			return true;
		}
		default:
			return false;
		}
	}

	private static boolean isNear(int target, int value, int range) {
		if (target - 2 <= value && value <= target + 2) {
			return true;
		}
		return false;
	}

	/**
	 * Schedules the effects of one replayed shot at cell (x, y), all under one new id. Kinds 0 to
	 * 2 play on the target board and 3 to 5 on the own board, each as miss, hit or sink; own-board
	 * sounds always play, target-board ones only when strongEffects holds.
	 */
	private static void spawnShotEffects(int kind, int unit, int x, int y, int delay, int endAction) {
		int px = unitX(unit, x, y) << 16;
		int py = unitY(unit, x, y) << 16;
		int layer = unit / 9;
		cells[layer][cellIndex(x, y) + 14] = nextEffectId;
		int sound = -1;
		boolean strongEffects = BSC4Midlet.controlScheme == 1 && BSC4Midlet.touchEffects == 1
				|| BSC4Midlet.controlScheme == 0 && BSC4Midlet.keyEffects == 2;
		switch (kind) {
		case 0:
			if (strongEffects) {
				sound = 18;
			}
			break;
		case 1:
			if (strongEffects) {
				sound = 17;
			}
			break;
		case 2:
			if (strongEffects) {
				sound = 20;
			}
			break;
		case 3:
			sound = 18;
			break;
		case 4:
		case 5:
			sound = 17;
			break;
		default:
			break;
		}
		switch (kind) {
		case 0:
			addEffect(nextEffectId, 1, 40, unit, x, y, delay, px, py, px, py, px, py, 0, 100000, sound, endAction, false);
			break;
		case 1:
		case 2:
			addEffect(nextEffectId, 1, 41, unit, x, y, delay, px, py, px, py, px, py, 0, 100000, sound, endAction, false);
			break;
		case 3:
		case 4:
		case 5: {
			if (kind != 3) {
				int hitKind = shipKind(layer, cellShip(layer, x, y));
				py += KIND_Y_OFFSETS[hitKind] << 16;
			}
			// The falling effect drops from y 0 to the cell in time proportional to the cell's y:
			// a cell at 160 on a 320-pixel-high screen takes 250 ms.
			int fall = (py >> 16) * 500 / BSC4Midlet.screenHeight;
			addEffect(nextEffectId, 1, 44, unit, x, y, delay, px, 0, px, py, px, py, 1, fall, 19, endAction, false);
			int splash = kind == 3 ? 45 : 46;
			int after = kind == 3 ? 42 : 43;
			// Splash and hit effects start when the fall lands, and the after effect 600 ms later
			// with end action 1, so finishing it resolves the cell.
			int time = delay + fall;
			addEffect(nextEffectId, 1, splash, unit, x, y, time, px, py, px, py, px, py, 0, 100000, sound, endAction,
					false);
			if (kind != 3) {
				addEffect(nextEffectId, 1, 47, unit, x, y, time, px, py, px, py, px, py, 0, 100000, -1, endAction, true);
			}
			time += 600;
			addEffect(nextEffectId, 1, after, unit, x, y, time, px, py, px, py, px, py, 0, 100000, -1, 1, false);
			// A sunk ship adds a sound and debris another 600 ms on, on every cell of that kind in
			// the shot's row and column.
			if (kind == 5) {
				time += 600;
				BSC4Midlet.queueSound(20, 1, time);
				int sunkKind = shipKind(layer, cellShip(layer, x, y));
				for (int i = 0; i < 10; i++) {
					if (hasShip(layer, x, i) && shipKind(layer, cellShip(layer, x, i)) == sunkKind) {
						spawnDebris(sunkKind, unit, x, i, time);
					}
					if (hasShip(layer, i, y) && shipKind(layer, cellShip(layer, i, y)) == sunkKind) {
						spawnDebris(sunkKind, unit, i, y, time);
					}
				}
			}
			break;
		}
		default:
			break;
		}
		nextEffectId++;
	}

	/**
	 * Adds a delayed on-top effect plus 5 to 10 debris pieces scattered up to 20 pixels sideways
	 * and 5 to 20 up, each delayed a little more; pieces whose random variant is 0 of 0..2 end
	 * with end action 4.
	 */
	private static void spawnDebris(int kind, int unit, int x, int y, int delay) {
		int px = unitX(unit, x, y) << 16;
		int py = (unitY(unit, x, y) << 16) + (KIND_Y_OFFSETS[kind] / 2 << 16);
		addEffect(nextEffectId, 1, 47, unit, x, y, delay + BSC4Midlet.randomRange(0, 600), px, py, px, py, px, py, 0,
				100000, -1, 4, true);
		int count = BSC4Midlet.randomRange(5, 10);
		int offset = 0;
		for (; count > 0; count--) {
			int sx = px + (BSC4Midlet.randomRange(-20, 20) << 16);
			int sy = py + (BSC4Midlet.randomRange(-20, -5) << 16);
			py -= 2;
			offset += BSC4Midlet.randomRange(0, 200);
			int variant = BSC4Midlet.randomRange(0, 2);
			addEffect(nextEffectId, 1, 48, unit, x, y, delay + offset, sx, sy, sx, sy, sx, sy, 0, 100000, -1,
					variant == 0 ? 4 : 0, true);
		}
	}

	/**
	 * Prepares a fresh game: allocates units, cells, fleets, players and effects, resets the
	 * camera and enters gameStep 0. Must run before update or paint.
	 */
	public static void start() {
		BSC4Midlet.nextScreen = 11;
		BSC4Midlet.loadImageGroup(0);
		BSC4Midlet.loadImageGroup(6);
		anchors = new int[20];
		cameraX = 0;
		cameraY = 0;
		cameraStartX = 0;
		cameraStartY = 0;
		followDivisor = 2;
		cameraMode = 1;
		units = new int[36];
		cells = new int[4][];
		// Ten fleet entries per layer, cleared so placeNextShip sees every slot free.
		fleets = new int[4][70];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < fleets[i].length; j++) {
				fleets[i][j] = 0;
			}
		}
		players = new int[20];
		nextEffectId = 0;
		effects = new int[2200];
		totalTicks = 0;
		setGameStep(0);
		BSC4Midlet.clearKeys();
		BSC4Midlet.enableKey(2);
	}

	/**
	 * Advances the screen by AALMidlet.clampedDelta milliseconds each frame; during play it also
	 * runs the charge meter, turn timer, HUD slides and dialogs before the turn state machine.
	 */
	public static void update() {
		totalTicks += AALMidlet.clampedDelta;
		BSC4Midlet.updateAmbience(14, 50);
		gameStepTicks += AALMidlet.clampedDelta;
		switch (gameStep) {
		case 0:
			// setGameStep(0) has already allocated everything, so step 0 moves straight on to
			// setup.
			setGameStep(1);
			break;
		case 1:
			updateSetup();
			if (isSetupDone()) {
				setGameStep(2);
			}
			break;
		case 2:
			updateSetup();
			if (isSetupDone()) {
				setGameStep(3);
			}
			break;
		case 3:
			turnStateTicks += AALMidlet.clampedDelta;
			turnTicks += AALMidlet.clampedDelta;
			chargeTicks += AALMidlet.clampedDelta;
			switch (chargeState) {
			case 1:
				// The meter fills at 100 units per 250 ms of frame time, so 20 units for a 50 ms
				// frame; it stops at the next level threshold to play the level-up sequence, or at
				// the true charge.
				chargeShown += AALMidlet.clampedDelta * 100 / 250;
				if (chargeLevelShown < 3 && chargeShown >= chargeThreshold(chargeLevelShown + 1)) {
					chargeShown = chargeThreshold(chargeLevelShown + 1);
					setChargeState(2);
					break;
				}
				if (chargeShown >= charge[chargePlayer]) {
					chargeShown = charge[chargePlayer];
					setChargeState(0);
				}
				break;
			case 2:
				if (!BSC4Midlet.isPlaying(21)) {
					setChargeState(3);
				}
				break;
			case 3:
				// Blinks with a 200 ms period for one second, then continues filling from the new
				// level's threshold.
				chargeBlink = chargeTicks % 200 < 100;
				if (chargeTicks >= 1000) {
					chargeBlink = false;
					chargeShown = chargeThreshold(chargeLevelShown);
					setChargeState(1);
				}
				break;
			default:
				break;
			}
			// In timed turns both the turn time and the shot cool-down fall with the frame time
			// and stop at 0.
			if (hasTimeLeft() && !paused) {
				timeLeft -= AALMidlet.clampedDelta;
				if (timeLeft < 0) {
					timeLeft = 0;
				}
				active = timeLeft > 0;
				score -= AALMidlet.clampedDelta;
				if (score < 0) {
					score = 0;
				}
			}
			hudTicks += AALMidlet.clampedDelta;
			if (damageBlinkTicks > 0) {
				damageBlinkTicks -= AALMidlet.clampedDelta;
			}
			// HUD bars slide for 250 ms; at the end setHudAnim finishes the slide or starts the
			// queued one.
			if (hudAnim != 0) {
				topHudPos = BSC4Midlet.interpolate(hudTicks, 0, 250, topHudFrom, topHudTo - topHudFrom);
				bottomHudPos = BSC4Midlet.interpolate(hudTicks, 0, 250, bottomHudFrom, bottomHudTo - bottomHudFrom);
				if (hudTicks >= 250) {
					setHudAnim(hudRequest);
				}
			} else if (hudRequest != 0) {
				setHudAnim(hudRequest);
			}
			// An open dialog takes all input; the turn state machine and the camera only run when
			// no dialog is showing.
			if (!BSC4Midlet.isDialogDone()) {
				if (BSC4Midlet.isDialogReady()) {
					if (!BSC4Midlet.isKeyPressed(1) && !BSC4Midlet.isSoftKeyPressed(5)) {
						if (BSC4Midlet.isKeyDown(4)) {
							if (!dialogShown) {
								BSC4Midlet.scrollText(AALMidlet.clampedDelta, 1);
							}
						} else if (BSC4Midlet.isKeyDown(3) && !dialogShown) {
							BSC4Midlet.scrollText(AALMidlet.clampedDelta, -1);
						}
					} else {
						BSC4Midlet.advanceDialog();
					}
				}
				BSC4Midlet.updateDialog();
			} else {
				updateCursorPos();
				switch (turnState) {
				// The first screen waits for confirm and then starts whoever was drawn to begin,
				// which in playMode 3 can be the computer.
				case 0:
					if (!BSC4Midlet.isKeyPressed(1) && !BSC4Midlet.isSoftKeyPressed(5)) {
						break;
					}
					if (BSC4Midlet.playMode == 3 && currentPlayer != 0) {
						setTurnState(2);
						break;
					}
					setTurnState(1);
					break;
				case 1:
					// In playMode 3 the banner is passed without waiting.
					if (BSC4Midlet.playMode != 3 && !BSC4Midlet.isKeyPressed(1) && !BSC4Midlet.isSoftKeyPressed(5)) {
						break;
					}
					setTurnState(6);
					break;
				case 2:
					// Waits 500 ms, or soft key 5, before the computer shoots.
					if (turnStateTicks <= 500 && !BSC4Midlet.isSoftKeyPressed(5)) {
						break;
					}
					if (BSC4Midlet.ruleSet == 9) {
						secondPlayerTime += 10000;
					}
					setTurnState(3);
					break;
				case 3:
					if (BSC4Midlet.ruleSet != 9) {
						secondPlayerTime += AALMidlet.clampedDelta;
					}
					// In ruleSet 8 the computer takes one shot per entry into state 3, and leaving
					// state 3 lowers shotsLeft, so it loops until one shot is left; then its shots
					// are replayed on player 0's board.
					if (BSC4Midlet.ruleSet == 8 && shotsLeft > 1) {
						setTurnState(3);
						break;
					}
					currentPlayer = 0;
					setTurnState(4);
					break;
				case 4:
					updateReplay(false);
					if (!isReplaying()) {
						setTurnState(5);
					}
					break;
				// After the computer's replay a winner ends the game after 800 ms; ruleSet 7 gives
				// another computer turn after a hit and ruleSet 9 while time remains, unless a
				// pattern was fired; otherwise the bottom HUD is hidden before the pause that
				// leads to the player's turn.
				case 5:
					if (winner > -1) {
						if (turnStateTicks <= 800 && !BSC4Midlet.isSoftKeyPressed(5)) {
							break;
						}
						setTurnState(19);
						break;
					}
					if (BSC4Midlet.ruleSet == 7 && hitThisTurn && !specialUsed) {
						currentPlayer = 1;
						setTurnState(3);
						break;
					}
					if (BSC4Midlet.ruleSet == 9 && hasTimeLeft() && !specialUsed) {
						currentPlayer = 1;
						setTurnState(3);
						break;
					}
					if (isHudIdle()) {
						if (bottomHudVisible) {
							hideHud(2);
							break;
						}
						setTurnState(18);
					}
					break;
				case 6:
					// In ruleSet 9 the turn waits for the camera to reach the target board.
					if (BSC4Midlet.ruleSet == 9 && isCameraMoving()) {
						break;
					}
					setTurnState(7);
					break;
				case 7:
					// State 8 opens the ruleSet 9 dialog before aiming starts.
					if (BSC4Midlet.ruleSet == 9) {
						setTurnState(8);
						break;
					}
					setTurnState(9);
					break;
				case 8:
					setTurnState(9);
					break;
				// Aiming state: replays and the results panel keep running, the current player's
				// time accrues, and input is read only while the panel is closed.
				case 9:
					updateReplay(false);
					updatePanel();
					if (currentPlayer == 0) {
						firstPlayerTime += AALMidlet.clampedDelta;
					} else {
						secondPlayerTime += AALMidlet.clampedDelta;
					}
					if (!isPanelOpen()) {
						int waiting;
						input: {
							// In ruleSet 9 a shot is accepted only after the cool-down has run
							// out.
							if (BSC4Midlet.ruleSet != 9 || BSC4Midlet.ruleSet == 9 && isTimeUp()) {
								if (BSC4Midlet.isKeyPressed(1)) {
									// After a shot key waiting is 0, except in ruleSet 8 where a
									// cell that shoot refuses leaves it at 1; the next step still
									// needs a recorded shot not yet replayed.
									int missed = shoot(currentPlayer, false) ? 0 : 1;
									waiting = BSC4Midlet.ruleSet == 8 ? missed : 0;
									break input;
								}
								if (BSC4Midlet.gameVariant == 5 && BSC4Midlet.isKeyPressed(2)) {
									int missed = shoot(currentPlayer, true) ? 0 : 1;
									waiting = BSC4Midlet.ruleSet == 8 ? missed : 0;
									break input;
								}
							}
							// Soft key 4 swaps between the target board, restoring the stored aim
							// cell, and the own board, which in ruleSet 9 also pauses the timer.
							if (BSC4Midlet.isSoftKeyPressed(4)) {
								int unit = ownUnit(currentPlayer);
								cursorShown = false;
								if (cursor[2] == unit) {
									unit = targetUnit(currentPlayer);
									cursor[0] = cursorColumn(currentPlayer);
									cursor[1] = cursorRow(currentPlayer);
									followAnchor(anchors, 6);
								} else {
									if (BSC4Midlet.ruleSet == 9) {
										paused = true;
									}
									cursor[0] = 5;
									cursor[1] = 5;
									cameraPoint[0] = anchors[7 << 1];
									cameraPoint[1] = anchorY(7);
									followAnchor(cameraPoint, 0);
								}
								cursor[2] = unit;
							} else if (!isCameraMoving()) {
								int unit = ownUnit(currentPlayer);
								if (cursor[2] != unit) {
									if (BSC4Midlet.ruleSet == 9) {
										paused = false;
									}
									for (int i = 0; i < BSC4Midlet.directionCount(); i++) {
										if (BSC4Midlet.isRepeating(BSC4Midlet.directionKey(i))) {
											moveCursor(BSC4Midlet.directionDx(i), BSC4Midlet.directionDy(i), false);
										}
									}
								} else {
									if (BSC4Midlet.isKeyDown(5)) {
										moveCursor(-1, 0, false);
									}
									if (BSC4Midlet.isKeyDown(6)) {
										moveCursor(1, 0, false);
									}
								}
							}
							waiting = 1;
						}
						// In ruleSet 8 each shot returns here to aim the next until one is left,
						// which goes through the 800 ms state 13; other rules replay at once in
						// state 11.
						if (waiting == 0 && hasPendingShots(currentPlayer)) {
							if (BSC4Midlet.ruleSet == 8 && shotsLeft > 1) {
								setTurnState(9);
								break;
							}
							if (BSC4Midlet.ruleSet == 8) {
								setTurnState(13);
								break;
							}
							setTurnState(11);
							break;
						}
						// Running out of turn time in ruleSet 9 moves on to the results.
						if (BSC4Midlet.ruleSet == 9 && !hasTimeLeft()) {
							setTurnState(10);
						}
					}
					break;
				// Waits until the results panel, if entering state 10 opened it, has closed.
				case 10:
					updateReplay(false);
					updatePanel();
					if (!isPanelOpen()) {
						setTurnState(14);
					}
					break;
				// Replays the player's shots. In ruleSet 9 with time left and no pattern shot the
				// flow returns to aiming at once through state 14 while effects keep playing;
				// otherwise it waits for the replay, and in gameVariant 5 also for the charge
				// meter.
				case 11:
					updateReplay(false);
					if (BSC4Midlet.ruleSet == 9 && hasTimeLeft() && !specialUsed) {
						setTurnState(14);
						break;
					}
					if (!isReplaying()) {
						if (BSC4Midlet.gameVariant == 4) {
							if (BSC4Midlet.ruleSet == 8) {
								setTurnState(10);
							} else {
								setTurnState(14);
							}
						}
						if (BSC4Midlet.gameVariant == 5 && chargeState == 0) {
							if (specialUsed) {
								setTurnState(10);
								break;
							}
							setTurnState(14);
						}
					}
					break;
				// After 800 ms or soft key 5 a winner ends the game; otherwise the HUD is hidden
				// and the turn passes, to the computer in any playMode other than 2 and to a
				// hand-over in playMode 2, which first restores the HUD fleet state saved at the
				// turn's start.
				case 12:
					updateReplay(false);
					if (turnStateTicks <= 800 && !BSC4Midlet.isSoftKeyPressed(5)) {
						break;
					}
					if (winner > -1) {
						setTurnState(19);
						break;
					}
					if (isHudIdle()) {
						if (bottomHudVisible) {
							int parts = 2;
							if (BSC4Midlet.playMode == 2) {
								parts = 3;
							}
							hideHud(parts);
							break;
						}
						if (BSC4Midlet.playMode != 2) {
							setTurnState(2);
							break;
						}
						restoreFleetHealth();
						setTurnState(15);
					}
					break;
				case 13:
					if (turnStateTicks <= 800 && !BSC4Midlet.isSoftKeyPressed(5)) {
						break;
					}
					setTurnState(11);
					break;
				// Keeps replaying; a winner waits for the replay to end. Extra turns follow the
				// same rules as for the computer in state 5.
				case 14:
					updateReplay(false);
					if (winner > -1) {
						if (!isReplaying()) {
							setTurnState(12);
						}
						break;
					}
					if (BSC4Midlet.ruleSet == 7 && hitThisTurn && !specialUsed) {
						setTurnState(9);
						break;
					}
					if (BSC4Midlet.ruleSet == 9 && hasTimeLeft() && !specialUsed) {
						setTurnState(9);
						break;
					}
					setTurnState(12);
					break;
				// Hides both HUD bars when both show, then moves to the hand-over banner.
				case 15:
					if (topHudVisible && bottomHudVisible) {
						hideHud(3);
					}
					setTurnState(16);
					break;
				case 16:
					if (!BSC4Midlet.isKeyPressed(1) && !BSC4Midlet.isSoftKeyPressed(5)) {
						break;
					}
					setTurnState(17);
					break;
				// Replays the opponent's shots on the new player's own board before moving on to
				// state 18.
				case 17:
					updateReplay(false);
					if (!isReplaying()) {
						if (isHudIdle()) {
							if (bottomHudVisible) {
								hideHud(2);
							}
							break;
						}
						setTurnState(18);
					}
					break;
				case 18:
					if (turnStateTicks <= 800 && !BSC4Midlet.isSoftKeyPressed(5)) {
						break;
					}
					setTurnState(6);
					break;
				case 19:
					setTurnState(20);
					break;
				default:
					break;
				}
				updateCamera();
			}
			if (BSC4Midlet.isSoftKeyPressed(2)) {
				BSC4Midlet.menuRequest = 0;
				BSC4Midlet.nextScreen = 11;
			}
			break;
		default:
			break;
		}
		if (BSC4Midlet.isSoftKeyPressed(2)) {
			BSC4Midlet.menuRequest = 0;
		}
	}

	/**
	 * Draws the current step: setup shows the map, placement markers under the board and preview
	 * ships over it, then the setup overlay; play draws by turnState, then the HUD bars, the
	 * results panel and any dialog.
	 */
	public static void paint() {
		switch (gameStep) {
		case 0:
			return;
		case 1:
		case 2:
			drawMap();
			drawPreview(true);
			drawBoardOf(setupPlayer);
			drawPreview(false);
			switch (setupState) {
			case 0:
			case 2:
				return;
			case 1:
				BSC4Midlet.drawDialog();
				return;
			case 3:
				drawScrollArrows();
				return;
			case 4:
				BSC4Midlet.fillScreen(-16777216);
				break;
			default:
				break;
			}
			return;
		case 3:
			switch (turnState) {
			// The start screen text depends on who begins and, for player 1, on opponentKind.
			case 0: {
				int textId = 122;
				if (currentPlayer > 0) {
					textId = BSC4Midlet.opponentKind == 0 ? 123 : 124;
				}
				BSC4Midlet.fillScreen(-16777216);
				BSC4Midlet.drawCenteredMessage(true, textId);
				break;
			}
			case 1:
				if (BSC4Midlet.playMode != 3) {
					drawTurnBanner(currentPlayer);
				}
				break;
			// While the computer shoots and its shots replay, player 0's boards are shown.
			case 2:
			case 3:
			case 4:
				drawMap();
				drawMarks(0);
				drawBoardOf(0);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
				drawMap();
				drawMarks(currentPlayer);
				drawBoardOf(currentPlayer);
				break;
			case 9: {
				drawMap();
				drawMarks(currentPlayer);
				int own = ownUnit(currentPlayer);
				int unit = cursor[2];
				int column = cursor[0];
				int row = cursor[1];
				// The aim marker is drawn only on the target board, with one image for cells
				// already shot or pending and another for open cells.
				if (unit != own) {
					int layer = unit / 9;
					int image = 49;
					if (!isShot(layer, column, row) && !isPending(layer, column, row)) {
						image = 50;
					}
					setDrawPos(unitX(unit, column, row), unitY(unit, column, row));
					BSC4Midlet.drawImage(image, drawX, drawY);
				}
				drawBoardOf(currentPlayer);
				int ownAgain = ownUnit(currentPlayer);
				int shownUnit = cursor[2];
				// Once the camera has settled the flag stays set until soft key 4 switches boards.
				cursorShown |= !isCameraMoving();
				if (shownUnit == ownAgain && cursorShown) {
					drawScrollArrows();
				}
				break;
			}
			case 16:
				drawTurnBanner(currentPlayer);
				break;
			default:
				break;
			}
			if (topHudVisible) {
				for (int side = 1; side >= 0; side--) {
					// The viewing side, player 0 in playMode 3, is drawn unmirrored at topHudPos
					// and the other side mirrored at the opposite edge: with a 240-pixel screen
					// and topHudPos 2 its x is 2 + 239 - 4 = 237.
					int mirrored = side == (BSC4Midlet.playMode == 3 ? 0 : currentPlayer) ? 0 : 1;
					BSC4Midlet.drawImage(SPR_CLOCK[(side << 1) + mirrored],
							topHudPos + mirrored * (BSC4Midlet.screenWidth - 1 - (topHudPos << 1)), 2);
					for (int i = shipKinds.length - 1; i >= 0; i--) {
						int kind = shipKinds[i];
						int cellCount = shipCellCount(kind);
						// Damage is the number of lost cells of that kind on that side.
						int damage = cellCount - fleetHealth[(kind - 1 << 1) + side];
						if (damage > 0) {
							int blink = damageBlinkTicks > 0 && side == damagedPlayer && kind == damagedKind
									&& damageBlinkTicks % 210 < 105 ? 1 : 0;
							if (blink == 0 || damage > 1) {
								// HUD_DAMAGE_IMAGES holds two mirrored images per damage step,
								// and HUD_DAMAGE_STARTS gives each kind's start. The offsets 0, 4, 10, 16, 24
								// follow 2 × the cell counts 2, 3, 3, 4, 5. While blinking, one
								// step less damage is shown, and nothing at all for a single hit.
								BSC4Midlet.drawImage(
										HUD_DAMAGE_IMAGES[HUD_DAMAGE_STARTS[kind - 1] + (damage - 1 - blink << 1) + mirrored],
										topHudPos + mirrored * (BSC4Midlet.screenWidth - 1 - (topHudPos << 1)), 2);
							}
						}
					}
				}
			}
			if (bottomHudVisible) {
				BSC4Midlet.setFont(1);
				BSC4Midlet.drawImage(SPR_DIR[(playerCharacter(hudPlayer) << 1) + hudPlayer], BSC4Midlet.centerX,
						bottomHudPos);
				if (hudShowExtras) {
					// The shot counter shows only in ruleSet 8, not during state 17 and not on the
					// computer's HUD in playMode 3.
					int showShots = (BSC4Midlet.ruleSet == 8 && turnState != 17 ? 1 : 0)
							& (BSC4Midlet.playMode == 3 && hudPlayer == 1 ? 0 : 1);
					if (showShots != 0) {
						BSC4Midlet.drawIcon(2304, BSC4Midlet.centerX - 20, bottomHudPos + 55);
						caption.setDigits(2);
						caption.setValue(shotsLeft);
						BSC4Midlet.drawNumber(caption, BSC4Midlet.centerX, bottomHudPos + 57, 0);
					}
					if (BSC4Midlet.gameVariant == 5) {
						int x = BSC4Midlet.centerX;
						int y = bottomHudPos;
						x -= 32;
						y += 52;
						BSC4Midlet.drawImage(20, x, y);
						BSC4Midlet.drawImage(19, x, y);
						if (!chargeBlink) {
							chargeLevelShown %= 10;
							BSC4Midlet.setFont(1);
							EncodedText levelText = new EncodedText(1, 1);
							levelText.setValue(chargeLevelShown);
							BSC4Midlet.drawNumber(levelText, x - 5, y + 1, 33);
						}
						int empty = 0;
						int span;
						// The gauge spans the charge between the shown level and the next over 50
						// pixels, and the rectangle drawn covers the unfilled part. Thresholds 200
						// and 600 with 400 shown leave 25 pixels unfilled. At level 3 the span is
						// 0 and nothing is unfilled.
						if ((span = chargeThreshold(chargeLevelShown + 1) - chargeThreshold(chargeLevelShown)) > 0) {
							empty = 50 - (chargeShown - chargeThreshold(chargeLevelShown)) * 50 / span;
						}
						BSC4Midlet.setColor(5579264);
						Screen.graphics.fillRect(x + 1, y - 50, 7, empty);
						if (chargeState == 2) {
							BSC4Midlet.drawImage(21, x, y);
						} else if (chargeLevelShown >= 3) {
							BSC4Midlet.drawImage(22, x, y);
						}
					}
					if (BSC4Midlet.ruleSet == 9) {
						int x = BSC4Midlet.centerX;
						int y = bottomHudPos;
						x += 31;
						y += 52;
						BSC4Midlet.drawImage(turnTimeLimit > 0 && score > 0 ? 18 : 17, x, y);
						x -= 7;
						y -= 50;
						int filled = 0;
						// The timer bar shows the cool-down left in 5-pixel steps, rounded up
						// below full: score 700 of 1950 gives 17, drawn as 20.
						if (turnTimeLimit > 0 && score > 0 && (filled = 50 * score / turnTimeLimit) < 50) {
							filled = (filled + 5) / 5 * 5;
						}
						BSC4Midlet.setColor(5579264);
						Screen.graphics.fillRect(x, y, 7, filled);
						int timerX = BSC4Midlet.centerX;
						int timerY = bottomHudPos;
						// Rounds up to whole seconds and keeps two digits.
						int seconds = (timeLeft + 999) / 1000 % 100;
						BSC4Midlet.setFont(1);
						EncodedText timeText = new EncodedText(2, 1);
						timeText.setValue(seconds);
						timerY += 53;
						BSC4Midlet.drawImage(16, timerX, timerY);
						BSC4Midlet.drawNumber(timeText, timerX + 6, timerY + 16, 33);
					}
				}
			}
			// The panel is three filled rectangles framed by four rulers and four corner images,
			// all placed relative to panelRaw so everything moves with the slide.
			if (running && isPanelOpen()) {
				Screen.graphics.setColor(16777164);
				Screen.graphics.fillRect(panelRaw - 117 + 23, 114 + RULER_TINTS.length, 188, 23);
				Screen.graphics.fillRect(panelRaw - 117 + 23, 231, 188, 23);
				Screen.graphics.fillRect(panelRaw - 117 + RULER_TINTS.length, 137, 234 - RULER_TINTS.length, 95);
				drawRuler(panelRaw - 117 + 23, 114, panelRaw + 117 - 23, 114, 0, 1);
				drawRuler(panelRaw - 117 + 23, 254, panelRaw + 117 - 23, 254, 0, -1);
				drawRuler(panelRaw - 117, 137, panelRaw - 117, 231, 1, 0);
				drawRuler(panelRaw + 117, 137, panelRaw + 117, 231, -1, 0);
				for (int i = 0; i < ANCHOR_TABLE.length; i += 3) {
					BSC4Midlet.drawImage(ANCHOR_TABLE[i], panelRaw + ANCHOR_TABLE[i + 1] * 117,
							184 + ANCHOR_TABLE[i + 2] * 70);
				}
				BSC4Midlet.setFont(0);
				textBuffer = "";
				BSC4Midlet.drawString(textBuffer = textBuffer + pageNo + " / " + maxPage, panelRaw - 117 + 69 - 14, 98, 3);
				if (finished) {
					drawPanelTitle(true);
					int textId = blinkOn ? 44 : 45;
					BSC4Midlet.setFont(0);
					BSC4Midlet.drawWrappedText(textId, panelRaw, 184, 3);
				} else {
					drawPanelTitle(false);
					// Page n shows the group at offset (n - 1) * 20, so page 2 starts at 20.
					int group = (pageNo - 1 << 2) * 5;
					int kind = entries[group];
					int image = 63;
					switch (kind) {
					case 1:
						image = 63;
						break;
					case 2:
						image = 64;
						break;
					case 3:
						image = 65;
						break;
					case 4:
						image = 66;
						break;
					case 5:
						image = 67;
						break;
					default:
						break;
					}
					// The group's first int is the ship kind, which picks the image and its
					// offset.
					BSC4Midlet.drawImage(image, panelRaw + 10 + kind * -6, 199 + kind * 10);
					drawEntryGroup(group);
				}
			}
			BSC4Midlet.drawDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the game arrays, the map and the image groups start() loaded; start() must run
	 * again before the next update.
	 */
	public static void stop() {
		fleets = null;
		cells = null;
		units = null;
		players = null;
		effects = null;
		nextEffectId = 0;
		anchors = null;
		unloadMap();
		releaseGame();
		BSC4Midlet.freeImageGroup(0);
		BSC4Midlet.freeImageGroup(6);
	}

	/**
	 * Leaves the current step, tearing down setup or play data, then enters the new step and
	 * resets gameStepTicks.
	 */
	private static void setGameStep(int step) {
		switch (gameStep) {
		case 1:
		case 2:
			BSC4Midlet.resetDialogs();
			unloadMap();
			cursor = null;
			placedShips = null;
			shipsPlaced = 0;
			break;
		case 3:
			releaseGame();
			break;
		default:
			break;
		}
		switch (step) {
		case 0: {
			// Step 0 loads map 0 only to read the hotspots for unit origins and steps, then
			// unloads it. Units are claimed in order, so player 0 gets layers 0 and 1 and player 1
			// layers 2 and 3.
			loadMap(0, 0);
			int firstOwn = allocUnit(0, 0);
			int firstTarget = allocUnit(0, 1);
			int firstSlot = addPlayer(BSC4Midlet.firstCharacter, firstOwn, firstTarget, 10);
			fillUnitGrid(firstOwn, firstSlot);
			fillUnitGrid(firstTarget, firstSlot);
			int secondOwn = allocUnit(1, 0);
			int secondTarget = allocUnit(1, 1);
			int secondSlot = addPlayer(BSC4Midlet.secondCharacter, secondOwn, secondTarget, 10);
			fillUnitGrid(secondOwn, secondSlot);
			fillUnitGrid(secondTarget, secondSlot);
			unloadMap();
			break;
		}
		case 1:
			startSetup(0);
			break;
		case 2:
			startSetup(1);
			break;
		case 3: {
			// Each player's target layer and target fleet become copies of the opponent's own
			// ones.
			copyCells(ownUnit(0), targetUnit(1));
			copyCells(ownUnit(1), targetUnit(0));
			copyFleet(0 << 1, (1 << 1) + 1);
			copyFleet(1 << 1, (0 << 1) + 1);
			AALMidlet.resetTimer();
			turnState = 0;
			// The computer's board starts from player 0's fleet: ship cells get bit 2 and the rest
			// count as open.
			if (BSC4Midlet.playMode == 3) {
				level = BSC4Midlet.secondCharacter;
				aiTurns = 0;
				board = new byte[100];
				openCells = 0;
				shipCellsLeft = 0;
				hints = 0;
				stage = 0;
				int layer = 0;
				for (int y = 0; y < 10; y++) {
					for (int x = 0; x < 10; x++) {
						int at = y * 10 + x;
						board[at] = 0;
						if (hasShip(layer, x, y)) {
							board[at] |= 2;
							shipCellsLeft++;
						} else {
							openCells++;
						}
					}
				}
				phase = 0;
			}
			(caption = new EncodedText(4, 1)).setText("X ");
			// Both HUD bars start off screen.
			topHudTo = -86;
			bottomHudTo = -66;
			setHudAnim(0);
			topHudVisible = false;
			bottomHudVisible = false;
			chargePlayer = 0;
			resetCharge(0);
			resetCharge(1);
			// Thresholds are cumulative hundredths: outside ruleSet 9 they become 200, 600 and
			// 1300 with 100 per miss and 200 per hit, so a charge of 600 is level 2; ruleSet 9
			// gives 400, 1100 and 2000 with 300 per hit.
			int speed = BSC4Midlet.ruleSet == 9 ? 2 : 1;
			if (speed == 2) {
				chargeLevel1 = 4;
				chargeLevel2 = 7;
				chargeLevel3 = 9;
				chargeMiss = 1;
				chargeHit = 3;
			} else {
				chargeLevel1 = 2;
				chargeLevel2 = 4;
				chargeLevel3 = 7;
				chargeMiss = 1;
				chargeHit = 2;
			}
			chargeLevel1 *= 100;
			chargeLevel2 = chargeLevel2 * 100 + chargeLevel1;
			chargeLevel3 = chargeLevel3 * 100 + chargeLevel2;
			chargeMiss *= 100;
			chargeHit *= 100;
			setChargeState(0);
			turnTimeLimit = 0;
			// Sets timeLeft and score, then leaves the timer inactive until a timed turn starts
			// it.
			startTimer();
			active = false;
			paused = false;
			// Both sides start with full health per kind, and fleetHealth is filled as a copy.
			savedFleetHealth = new int[shipKinds.length << 1];
			fleetHealth = new int[shipKinds.length << 1];
			for (int i = shipKinds.length - 1; i >= 0; i--) {
				int kind = shipKinds[i];
				int cellCount = shipCellCount(kind);
				savedFleetHealth[kind - 1 << 1] = cellCount;
				savedFleetHealth[(kind - 1 << 1) + 1] = cellCount;
			}
			restoreFleetHealth();
			damageBlinkTicks = 0;
			cursor = new int[5];
			// Room for 200 shot records.
			shots = new int[1400];
			shotCount = 0;
			BSC4Midlet.preload(6);
			replayState = 0;
			entries = new int[100];
			clearEntries();
			running = false;
			setState(0);
			hitThisTurn = false;
			winner = -1;
			firstShipsLeft = (byte) shipsAfloat(0);
			secondShipsLeft = (byte) shipsAfloat(1);
			// Unless the relevant tutorial is still pending, both players are marked as having
			// seen it, so state 7 opens no dialog.
			if (BSC4Midlet.gameVariant == 5) {
				if (BSC4Midlet.ruleSet == 9) {
					if (!BSC4Midlet.timedTutorialPending) {
						markTutorialSeen(0);
						markTutorialSeen(1);
					}
				} else if (!BSC4Midlet.tutorialPending) {
					markTutorialSeen(0);
					markTutorialSeen(1);
				}
			}
			BSC4Midlet.prepareOverlay();
			BSC4Midlet.clearKeys();
			BSC4Midlet.enableKey(2);
			BSC4Midlet.enableKey(5);
			setTurnState(0);
			BSC4Midlet.playTrack(15, -1);
			break;
		}
		default:
			break;
		}
		gameStep = step;
		gameStepTicks = 0;
	}

	/**
	 * Frees play data used by the turn flow and closes the panel state.
	 */
	private static void releaseGame() {
		BSC4Midlet.resetDialogs();
		if (BSC4Midlet.playMode == 3) {
			board = null;
		}
		leaveState(state);
		state = 0;
		entries = null;
		shots = null;
		BSC4Midlet.releaseSounds();
		cursor = null;
	}

	/**
	 * Runs the exit work of the current turn state, enables key 2 for every state, then does the
	 * entry work of newState and resets turnStateTicks.
	 */
	private static void setTurnState(int newState) {
		switch (turnState) {
		case 3:
			// Each pass through state 3 or 9 uses one shot.
			shotsLeft--;
			break;
		case 5:
		case 14:
		case 17:
			hitThisTurn = false;
			sunkThisTurn = false;
			break;
		case 6:
			showHud(3);
			break;
		case 9:
			shotsLeft--;
			break;
		default:
			break;
		}
		BSC4Midlet.clearKeys();
		BSC4Midlet.enableKey(2);
		switch (newState) {
		case 0:
			BSC4Midlet.enableKey(5);
			// The first player is drawn at random; the map variant follows that player except in
			// playMode 3.
			refillShots(currentPlayer = BSC4Midlet.randomRange(0, 1));
			cursor[2] = targetUnit(currentPlayer);
			cursor[0] = 5;
			cursor[1] = 5;
			if (BSC4Midlet.playMode == 3) {
				loadMap(0, 0);
			} else {
				loadMap(0, currentPlayer);
			}
			followAnchor(anchors, 6);
			resetStats(0);
			resetStats(1);
			turnTicks = 0;
			firstPlayerTime = 0;
			secondPlayerTime = 0;
			break;
		case 1:
			BSC4Midlet.enableKey(5);
			break;
		case 2:
			BSC4Midlet.enableKey(5);
			// The computer's turn: player 1 becomes current, its shots and charge are set, and in
			// ruleSet 9 its timer starts.
			currentPlayer = 1;
			refillShots(1);
			showCharge(1);
			if (BSC4Midlet.ruleSet == 9) {
				turnTimeLimit = turnTimeFor(currentPlayer);
				startTimer();
			}
			break;
		case 3: {
			// computer turn: choose a target cell
			BSC4Midlet.enableKey(5);
			specialUsed = false;
			boolean canSpecial = BSC4Midlet.gameVariant == 5;
			aiTurns++;
			lastX = 5;
			lastY = 5;
			switch (mode = phase) {
			case 0: {
				// Ordinary planning may turn into a pattern shot: charge level 3 always fires one,
				// and levels 1 and 2 fire with specialChance percent, so 50 fires when the 0..99
				// roll is under 50.
				int power = chargeLevelOf(1);
				int special;
				if (power > 0) {
					if (power >= 3) {
						special = 3;
					} else if (specialChance[(level << 1) + (power - 1)] > BSC4Midlet.randomRange(0, 99)) {
						special = power;
					} else {
						special = 0;
					}
				} else {
					special = 0;
				}
				specialLevel = (byte) special;
				if (canSpecial && specialLevel > 0) {
					hints = 0;
					// Tries five random untried centres and keeps the one whose pattern covers the
					// most untried on-board cells; if none covers any, the chosen centre is fired
					// as an ordinary shot.
					if (findCells(0, 0, 9, 9, 1, 0)) {
						int best = -1;
						for (int tries = 0; tries < 5; tries++) {
							int pick = BSC4Midlet.randomRange(0, candidateCount - 1);
							byte x = candidates[pick << 1];
							byte y = candidates[(pick << 1) + 1];
							int covered;
							if (specialLevel > 0 || specialLevel <= 3) {
								int count = 0;
								// Pattern index i covers column x + i % 9 - 4 and row y + i / 9 -
								// 4, so index 40 is the centre.
								int base = level * 243 + (specialLevel - 1) * 81;
								for (int i = 0; i < 81; i++) {
									boolean inPattern = specialPatterns[base + i] > 0;
									int cx = -4 + i % 9 + x;
									int cy = -4 + i / 9 + y;
									if (inPattern && cx >= 0 && cx < 10 && cy >= 0 && cy < 10
											&& (board[cy * 10 + cx] & 1) == 0) {
										count++;
									}
								}
								covered = count;
							} else {
								covered = 1;
							}
							if (covered > best) {
								best = covered;
								lastX = x;
								lastY = y;
							}
						}
						if (best <= 0) {
							specialLevel = 0;
						}
						candidates = null;
					}
					break;
				}
				// A new stage is rolled only when no pattern is in progress.
				if (hints == 0) {
					rollStage();
				}
				specialLevel = 0;
				planMove();
				break;
			}
			case 1:
				planPathfind();
				break;
			case 2:
				stepPlan();
				break;
			default:
				break;
			}
			// The chosen cell goes through the same shoot path a player uses, with pattern power
			// when specialLevel is set.
			cursor[0] = lastX;
			cursor[1] = lastY;
			shoot(1, specialLevel > 0);
			showHud(3);
			break;
		}
		// Replays the computer's shots for player 0.
		case 4:
			BSC4Midlet.enableKey(5);
			shotPending = false;
			startReplay(currentPlayer);
			showHud(3);
			break;
		case 5:
			BSC4Midlet.enableKey(5);
			if (BSC4Midlet.ruleSet == 8) {
				running = true;
			}
			// ruleSet 8 sets running so the results panel can be used.
			winner = checkWinner();
			break;
		case 6:
			BSC4Midlet.enableKey(5);
			// Start of a player's turn: shows that player's charge, sets the shots and, in ruleSet
			// 9, starts a paused timer with an empty list; the HUD fleet state is saved so it can
			// be restored before a hand-over.
			showCharge(currentPlayer);
			refillShots(currentPlayer);
			if (BSC4Midlet.ruleSet == 9) {
				turnTimeLimit = turnTimeFor(currentPlayer);
				startTimer();
				paused = true;
				clearEntries();
				blinkOn = true;
			}
			for (int i = fleetHealth.length - 1; i >= 0; i--) {
				savedFleetHealth[i] = fleetHealth[i];
			}
			followAnchor(anchors, 6);
			setCursor(targetUnit(currentPlayer), cursorColumn(currentPlayer), cursorRow(currentPlayer));
			break;
		case 7:
			BSC4Midlet.enableKey(5);
			if (BSC4Midlet.gameVariant == 5) {
				// Player flag 2 makes the tutorial dialog appear once per player; the pending
				// setting is cleared and saved the first time.
				if ((players[currentPlayer * 10] & 2) == 0) {
					int textId = BSC4Midlet.ruleSet == 9 ? 60 : 61;
					int height = BSC4Midlet.ruleSet == 9 ? 152 : 136;
					BSC4Midlet.closeDialog();
					BSC4Midlet.openDialog(BSC4Midlet.centerX, BSC4Midlet.centerY, 240, height, 3, 165);
					BSC4Midlet.addDialogLine(0, textId, 90);
					BSC4Midlet.layoutDialog();
					markTutorialSeen(currentPlayer);
					if (BSC4Midlet.ruleSet == 9) {
						if (BSC4Midlet.timedTutorialPending) {
							BSC4Midlet.timedTutorialPending = false;
							BSC4Midlet.saveSettings();
						}
						break;
					}
					if (BSC4Midlet.tutorialPending) {
						BSC4Midlet.tutorialPending = false;
						BSC4Midlet.saveSettings();
					}
				}
			}
			break;
		case 8:
			BSC4Midlet.enableKey(5);
			if (BSC4Midlet.ruleSet == 9) {
				BSC4Midlet.closeDialog();
				BSC4Midlet.openDialog(BSC4Midlet.centerX, BSC4Midlet.centerY, 210, 90, 3, 0);
				BSC4Midlet.addDialogLine(0, 129, 0);
				BSC4Midlet.layoutDialog();
			}
			break;
		case 9:
			// While aiming, key 4 is enabled as well.
			BSC4Midlet.enableKey(4);
			specialUsed = false;
			break;
		case 10:
			BSC4Midlet.enableKey(5);
			// The panel opens only in ruleSet 8, in ruleSet 9 once time is up, or after a pattern
			// shot; otherwise state 10 passes straight on.
			if (BSC4Midlet.ruleSet != 8 && (BSC4Midlet.ruleSet != 9 || hasTimeLeft()) && !specialUsed) {
				break;
			}
			running = true;
			setState(1);
			break;
		case 11:
			BSC4Midlet.enableKey(5);
			// The result list restarts for the replay in ruleSet 8, and outside ruleSet 9 after a
			// pattern shot.
			if (BSC4Midlet.ruleSet == 8 || BSC4Midlet.ruleSet != 9 && specialUsed) {
				clearEntries();
				blinkOn = true;
			}
			startReplay(currentPlayer);
			break;
		case 12:
			BSC4Midlet.enableKey(5);
			break;
		case 13:
			BSC4Midlet.enableKey(5);
			break;
		case 14:
			BSC4Midlet.enableKey(5);
			// Outside ruleSet 8 the panel is deactivated before the winner check.
			if (BSC4Midlet.ruleSet != 8) {
				running = false;
			}
			winner = checkWinner();
			break;
		case 15:
			BSC4Midlet.enableKey(5);
			clearEntries();
			blinkOn = false;
			break;
		case 16:
			BSC4Midlet.enableKey(5);
			// Hand-over: the other player becomes current, the map is reloaded for that player's
			// variant and the camera moves to their own board.
			showCharge(currentPlayer = BSC4Midlet.wrap(currentPlayer, 1, 0, 1));
			unloadMap();
			AALMidlet.resetTimer();
			loadMap(0, currentPlayer);
			setCursor(ownUnit(currentPlayer), cursorColumn(currentPlayer), cursorRow(currentPlayer));
			followAnchor(anchors, 7);
			break;
		case 17:
			BSC4Midlet.enableKey(5);
			shotPending = false;
			startReplay(currentPlayer);
			showHud(3);
			break;
		case 18:
			BSC4Midlet.enableKey(5);
			break;
		case 19: {
			BSC4Midlet.enableKey(5);
			// The text depends on the winner and on playMode.
			int textId = 39;
			if (winner == 1) {
				if (BSC4Midlet.playMode == 2) {
					textId = 40;
				} else {
					textId = 42;
				}
			}
			BSC4Midlet.closeDialog();
			BSC4Midlet.openDialog(BSC4Midlet.centerX, BSC4Midlet.centerY, 238, 143, 3, 132);
			dialogShown = true;
			BSC4Midlet.addDialogLine(0, textId, 54);
			BSC4Midlet.addDialogLine(1, 39, 72);
			BSC4Midlet.showDialogPrompt();
			BSC4Midlet.layoutDialog();
			hideHud(3);
			break;
		}
		case 20:
			BSC4Midlet.enableKey(5);
			unloadMap();
			// Game end: the accumulated times are stored as stat 3 and the result screen is
			// requested.
			BSC4Midlet.setStat(0, 3, firstPlayerTime);
			BSC4Midlet.setStat(1, 3, secondPlayerTime);
			BSC4Midlet.resultScreen = 2;
			BSC4Midlet.nextScreen = 9;
			break;
		default:
			break;
		}
		turnState = newState;
		turnStateTicks = 0;
	}

	/**
	 * Records a shot at the cursor cell for player, or returns false when the cursor is on the
	 * player's own board or the cell is already shot, sunk or pending. Only pending marks change
	 * here; the replay applies hits later. With special set, the player's charge level selects a
	 * pattern.
	 */
	private static boolean shoot(int player, boolean special) {
		int unit = cursor[2];
		int column = cursor[0];
		int row = cursor[1];
		if (unit == ownUnit(player)) {
			return false;
		}
		int target = targetUnit(player);
		int power = 0;
		if (special) {
			power = chargeLevelOf(currentPlayer);
		}
		int character = playerCharacter(player);
		int patternLevel = power;
		int layer = target / 9;
		int hitFlag;
		// For a pattern the hit flag is 1 if any pattern cell on the board holds a ship.
		if (patternLevel != 0) {
			patternLevel--;
			int base = character * 243 + patternLevel * 81;
			int any = 0;
			for (int i = 0; i < 81; i++) {
				byte wave = specialPatterns[base + i];
				int cx = -4 + i % 9 + column;
				int cy = -4 + i / 9 + row;
				if (wave != 0 && cx >= 0 && cx < 10 && cy >= 0 && cy < 10 && hasShip(layer, cx, cy)) {
					any = 1;
				}
			}
			hitFlag = any;
		} else {
			hitFlag = hasShip(layer, column, row) ? 1 : 0;
		}
		if (!isShot(layer, column, row) && !isSunk(layer, column, row) && !isPending(layer, column, row)) {
			boolean aiPlayer = BSC4Midlet.playMode == 3 && currentPlayer == 1;
			// In a timed turn with the cool-down over, the computer pays turnTimeLimit from its
			// time at once while a player starts a new cool-down.
			if (hasTimeLeft() && isTimeUp()) {
				if (aiPlayer) {
					score = 0;
					timeLeft -= turnTimeLimit;
					if (timeLeft < 0) {
						timeLeft = 0;
					}
					active = timeLeft > 0;
				} else {
					score = turnTimeLimit;
				}
			}
			// A pattern shot ends a timed turn, empties the charge, restarts the result list,
			// counts stat 4, 5 or 6 for power 1, 2 or 3, and records each pattern cell still open,
			// wave by wave.
			if (power > 0) {
				specialUsed = true;
				timeLeft = 0;
				score = turnTimeLimit;
				active = false;
				resetCharge(currentPlayer);
				clearEntries();
				blinkOn = true;
				int statId = power < 3 ? power < 2 ? 4 : 5 : 6;
				BSC4Midlet.addStat(currentPlayer, statId, 1);
				int base = playerCharacter(currentPlayer) * 243 + (power - 1) * 81;
				// the pattern fires in waves numbered 1..9
				for (int wave = 1; wave <= 9; wave++) {
					for (int i = 0; i < 81; i++) {
						byte cellWave = specialPatterns[base + i];
						int cx = -4 + i % 9 + column;
						int cy = -4 + i / 9 + row;
						if (wave == cellWave && cx >= 0 && cx < 10 && cy >= 0 && cy < 10 && !isShot(layer, cx, cy)
								&& !isSunk(layer, cx, cy) && !isPending(layer, cx, cy)) {
							if (aiPlayer) {
								markSeen(cx, cy);
							}
							recordShot(player, power, cx, cy, hitFlag, wave);
							setPending(layer, cx, cy);
						}
					}
				}
				return true;
			}
			if (aiPlayer) {
				markSeen(column, row);
			}
			recordShot(player, power, column, row, hitFlag, 0);
			setPending(layer, column, row);
			return true;
		}
		return false;
	}

	/**
	 * Updates both ship counts, adds a win stat and returns the player whose opponent has no ship
	 * left, checking player 0's fleet first, or -1.
	 */
	private static byte checkWinner() {
		firstShipsLeft = (byte) shipsAfloat(0);
		secondShipsLeft = (byte) shipsAfloat(1);
		if (firstShipsLeft == 0) {
			BSC4Midlet.addStat(1, 0, 1);
			return 1;
		}
		if (secondShipsLeft == 0) {
			BSC4Midlet.addStat(0, 0, 1);
			return 0;
		}
		return -1;
	}

	private static void resetStats(int player) {
		BSC4Midlet.setStat(player, 3, 0);
		BSC4Midlet.setStat(player, 1, 0);
		BSC4Midlet.setStat(player, 2, 0);
		BSC4Midlet.setStat(player, 4, 0);
		BSC4Midlet.setStat(player, 5, 0);
		BSC4Midlet.setStat(player, 6, 0);
	}

	/**
	 * Allows one shot per ship still afloat, but never more than the cells not yet shot on the
	 * player's target layer: 4 ships with 3 open cells give 3.
	 */
	private static void refillShots(int player) {
		int layer = (player << 1) + 1;
		int unshot = 0;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				if (!isShot(layer, x, y)) {
					unshot++;
				}
			}
		}
		shotsLeft = (byte) shipsAfloat(player);
		if (shotsLeft > unshot) {
			shotsLeft = (byte) unshot;
		}
	}

	/**
	 * Draws an effect only in the pass matching its on-top flag, at its current 16.16 position
	 * minus the camera.
	 */
	private static void drawEffect(int effect, boolean onTop) {
		if ((effects[effect] & 4) != 0 && onTop || (effects[effect] & 4) == 0 && !onTop) {
			int x = (effects[effect + 9] >> 16) - (cameraX >> 16);
			int y = (effects[effect + 10] >> 16) - (cameraY >> 16);
			int image = effects[effect + 6];
			int frame = effects[effect + 7];
			SpriteSheet sheet = BSC4Midlet.spriteSheets[BSC4Midlet.sheetIndexFor(image)];
			BSC4Midlet.animations[image].draw(frame, sheet, x, y, 0);
		}
	}

	// effects hold 22 ints each
	private static int addEffect(int id, int type, int image, int unit, int column, int row, int delay, int x0, int y0,
			int x1, int y1, int x2, int y2, int motion, int duration, int sound, int endAction, boolean onTop) {
		// Takes the first free slot and returns its offset, or -1 when all 100 are busy. Layout: 0
		// flags (1 used, 2 started, 4 on top), 1 id, 3 unit, 4 column, 5 row, 6 image, 7 frame, 8
		// delay left, 9 and 10 current position, 11 to 16 three points, 17 motion, 18 elapsed, 19
		// duration, 20 sound, 21 end action.
		for (int i = 0; i < effects.length; i += 22) {
			if (effects[i] == 0) {
				effects[i] |= 1;
				effects[i] |= onTop ? 4 : 0;
				effects[i + 1] = id;
				effects[i + 2] = 1;
				effects[i + 6] = image;
				effects[i + 3] = unit;
				effects[i + 4] = column;
				effects[i + 5] = row;
				effects[i + 8] = delay;
				effects[i + 11] = x0;
				effects[i + 12] = y0;
				effects[i + 13] = x1;
				effects[i + 14] = y1;
				effects[i + 15] = x2;
				effects[i + 16] = y2;
				effects[i + 17] = motion;
				effects[i + 19] = duration;
				effects[i + 21] = endAction;
				effects[i + 18] = 0;
				effects[i + 20] = sound;
				effects[i + 7] = 1;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Frees a used effect, clears the pending bit of its cell and runs its end action: 1 resolves
	 * the cell, 2 damages the HUD fleet when a falling image lands on a hit ship, 3 and 4 vibrate.
	 */
	private static void finishEffect(int effect) {
		if ((effects[effect] & 1) == 0) {
			return;
		}
		effects[effect] = 0;
		int layer = effects[effect + 3] / 9;
		int column = effects[effect + 4];
		int row = effects[effect + 5];
		cells[layer][cellIndex(column, row)] &= ~0x100;
		switch (effects[effect + 21]) {
		case 1:
			setRevealed(layer, column, row);
			return;
		case 2:
			if (effects[effect + 6] == 44
					&& (isSunk(layer, column, row) || isShot(layer, column, row) && hasShip(layer, column, row))) {
				damageFleet(layer >> 1, shipKind(layer, cellShip(layer, column, row)));
				BSC4Midlet.vibrate(300);
				return;
			}
			break;
		case 3:
			BSC4Midlet.vibrate(300);
			return;
		case 4:
			BSC4Midlet.vibrate(200);
			break;
		default:
			break;
		}
	}

	// players hold 10 ints each: flags, id, ships afloat, own unit, target unit,
	// character, replay index, cursor column, cursor row
	private static int addPlayer(int character, int ownSlot, int targetSlot, int size) {
		// Claims the first free record and returns its offset; the aim cell starts at size / 2 and
		// size / 2 - 1, so 5 and 4 for a 10-cell board. Ships afloat start at 0 and placeNextShip
		// counts them up.
		for (int i = 0; i < players.length; i += 10) {
			if ((players[i] & 1) == 0) {
				players[i] = 1;
				players[i + 1] = i / 10 + 1;
				players[i + 5] = character;
				players[i + 3] = ownSlot;
				players[i + 4] = targetSlot;
				players[i + 6] = 0;
				players[i + 7] = size / 2;
				players[i + 8] = size / 2 - 1;
				return i;
			}
		}
		return -1;
	}

	private static int playerCharacter(int player) {
		return players[player * 10 + 5];
	}

	private static int turnTimeFor(int player) {
		return turnTimes[playerCharacter(player)];
	}

	private static int shipsAfloat(int player) {
		return players[player * 10 + 2];
	}

	private static int ownUnit(int player) {
		return players[player * 10 + 3];
	}

	private static int targetUnit(int player) {
		return players[player * 10 + 4];
	}

	private static int replayIndex(int player) {
		return players[player * 10 + 6];
	}

	private static int cursorColumn(int player) {
		return players[player * 10 + 7];
	}

	private static int cursorRow(int player) {
		return players[player * 10 + 8];
	}

	private static void markTutorialSeen(int player) {
		players[player * 10] |= 2;
	}

	/**
	 * Moves the player's replay position past one shot record.
	 */
	private static void countShot(int player) {
		players[player * 10 + 6]++;
	}

	/**
	 * Never lowers the count below 0.
	 */
	private static void loseShip(int player) {
		if (players[player * 10 + 2] > 0) {
			players[player * 10 + 2]--;
		}
	}

	/**
	 * Begins ship placement for player with the camera centred on anchor 7; in playMode 3 player
	 * 1's fleet is placed at random and setup ends at once.
	 */
	private static void startSetup(int player) {
		shipsPlaced = 0;
		placedShips = new int[shipCount = (byte) shipKinds.length];
		currentShip = 0;
		setupPlayer = (byte) player;
		setupLayer = (byte) (player << 1);
		currentPlayer = player;
		loadMap(0, setupPlayer);
		placeX = 5;
		placeY = 5;
		placeOffset = 0;
		int centerAnchorX = anchors[7 << 1];
		int centerAnchorY = anchorY(7);
		cameraX = centerAnchorX - (BSC4Midlet.screenWidth / 2 << 16);
		cameraY = centerAnchorY - (BSC4Midlet.screenHeight / 2 << 16);
		cameraStartX = cameraX;
		cameraStartY = cameraY;
		cameraPoint[0] = centerAnchorX;
		cameraPoint[1] = centerAnchorY;
		cursor = new int[5];
		syncSetupCursor();
		BSC4Midlet.prepareOverlay();
		BSC4Midlet.openDialog(BSC4Midlet.centerX, BSC4Midlet.centerY, 240, 160, 3, 132);
		if (setupPlayer == 1 && BSC4Midlet.playMode == 3) {
			autoPlace(setupPlayer);
			setSetupState(4);
			return;
		}
		setSetupState(0);
	}

	/**
	 * Runs the exit work of the current setup state, clears keys, enters next and stores it;
	 * leaving state 2 moves on to the next ship.
	 */
	private static void setSetupState(int next) {
		switch (setupState) {
		case 0:
		case 1:
			BSC4Midlet.closeDialog();
			break;
		case 2:
			currentShip++;
			break;
		default:
			break;
		}
		BSC4Midlet.clearKeys();
		switch (next) {
		case 1:
			BSC4Midlet.enableKey(2);
			BSC4Midlet.enableKey(5);
			followCursor();
			updatePlaceOffset(true);
			BSC4Midlet.addDialogLine(0, setupPlayer == 0 ? 23 : 24, 18);
			BSC4Midlet.showDialogPrompt();
			BSC4Midlet.layoutDialog();
			break;
		case 2:
			BSC4Midlet.enableKey(7);
			BSC4Midlet.enableKey(9);
			followCursor();
			// The first pass creates each new ship; once all are placed, as after soft key 6 in
			// review, the ship at currentShip is picked up again at its stored position.
			if (shipsPlaced < shipCount) {
				placeNextShip(setupPlayer);
				updatePlaceOffset(false);
				moveCurrentShip();
				break;
			}
			placeX = (byte) shipX(setupLayer, placedShips[currentShip]);
			placeY = (byte) shipY(setupLayer, placedShips[currentShip]);
			syncSetupCursor();
			pickUpCurrentShip();
			updatePlaceOffset(false);
			break;
		case 3:
			BSC4Midlet.enableKey(6);
			BSC4Midlet.enableKey(3);
			// Review starts the cursor x at anchor 7 for panning with keys 5 and 6.
			cursor[0] = 4;
			cursor[3] = anchors[7 << 1];
			break;
		default:
			break;
		}
		setupState = next;
	}

	/**
	 * Per frame during setup: the camera first, then the current setup state.
	 */
	private static void updateSetup() {
		updateCamera();
		switch (setupState) {
		case 0:
			updateCursorPos();
			setSetupState(1);
			return;
		case 1:
			updateCursorPos();
			if (!BSC4Midlet.isDialogDone()) {
				if (BSC4Midlet.isDialogReady() && (BSC4Midlet.isKeyPressed(1) || BSC4Midlet.isSoftKeyPressed(5))
						&& (!BSC4Midlet.keyScrollEnabled || !BSC4Midlet.isKeyDown(4) && !BSC4Midlet.isKeyDown(3))) {
					BSC4Midlet.advanceDialog();
				} else if (BSC4Midlet.isKeyDown(4)) {
					BSC4Midlet.scrollText(AALMidlet.clampedDelta, 1);
				} else if (BSC4Midlet.isKeyDown(3)) {
					BSC4Midlet.scrollText(AALMidlet.clampedDelta, -1);
				}
				BSC4Midlet.updateDialog();
				return;
			}
			setSetupState(2);
			return;
		case 2: {
			updateCursorPos();
			int dx = 0;
			int dy = 0;
			// If several direction keys repeat in one frame, the last one checked wins.
			for (int i = 0; i < BSC4Midlet.directionCount(); i++) {
				if (BSC4Midlet.isRepeating(BSC4Midlet.directionKey(i))) {
					dx = BSC4Midlet.directionDx(i);
					dy = BSC4Midlet.directionDy(i);
				}
			}
			boolean moved;
			if (dx == 0 && dy == 0) {
				moved = false;
			} else {
				int kind = shipKind(setupLayer, placedShips[currentShip]);
				int rotation = shipRotation(setupLayer, placedShips[currentShip]);
				int width = shipWidth(kind, rotation);
				int height = shipHeight(kind, rotation);
				// A move happens only when the whole footprint stays on the board.
				if (!outOfBounds(placeX + dx, placeY + dy, width, height)) {
					placeX = (byte) BSC4Midlet.clamp(placeX + dx, 0, 9);
					placeY = (byte) BSC4Midlet.clamp(placeY + dy, 0, 9);
					syncSetupCursor();
				}
				moved = true;
			}
			if (moved) {
				moveCurrentShip();
			}
			// A confirmed drop moves on to the next ship, or to review after the last one.
			if (BSC4Midlet.isKeyPressed(1) && dropCurrentShip()) {
				if (currentShip < shipCount - 1) {
					setSetupState(2);
				} else {
					setSetupState(3);
				}
			}
			// Soft key 7 places every remaining ship at random and goes to review.
			if (BSC4Midlet.isSoftKeyPressed(7)) {
				autoPlace(setupPlayer);
				setSetupState(3);
				BSC4Midlet.playSfx(23);
			}
			if (BSC4Midlet.isSoftKeyPressed(9)) {
				rotateCurrentShip();
				return;
			}
			break;
		}
		case 3:
			if (BSC4Midlet.isKeyDown(5)) {
				moveCursor(-1, 0, true);
			}
			if (BSC4Midlet.isKeyDown(6)) {
				moveCursor(1, 0, true);
			}
			if (BSC4Midlet.isSoftKeyPressed(6)) {
				currentShip = 0;
				setSetupState(2);
			}
			if (!BSC4Midlet.isSoftKeyPressed(3) && !BSC4Midlet.isKeyPressed(1)) {
				break;
			}
			setSetupState(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Claims a fleet slot for the next ship kind and starts it centred on row 5, so kind 5, five
	 * cells wide, starts at column 3; random cells are tried until it fits, its preview is written
	 * and it counts as afloat for the player.
	 */
	private static void placeNextShip(int player) {
		int[] start = new int[2];
		start[0] = 5 - shipWidth(shipKinds[shipsPlaced], 0) / 2;
		start[1] = 5;
		int[] placed = placedShips;
		byte slot = shipsPlaced;
		int kind = shipKinds[shipsPlaced];
		int layer = player << 1;
		int width = shipWidth(kind, 0);
		int height = shipHeight(kind, 0);
		int firstX = start[0];
		int firstY = start[1];
		// fleet entries take 7 ints: used, unit, x, y, kind, health, rotation
		int ship;
		int i = 0;
		while (true) {
			if (i >= fleets[layer].length) {
				ship = -1;
				break;
			}
			if (fleets[layer][i] != 0) {
				i += 7;
				continue;
			}
			fleets[layer][i] = 1;
			fleets[layer][i + 1] = layer * 9;
			fleets[layer][i + 2] = firstX;
			fleets[layer][i + 3] = firstY;
			fleets[layer][i + 6] = 0;
			fleets[layer][i + 4] = kind;
			fleets[layer][i + 5] = shipCellCount(kind);
			ship = i;
			break;
		}
		while (!fitsFree(layer, start[0], start[1], width, height)) {
			start[0] = BSC4Midlet.randomRange(0, 9);
			start[1] = BSC4Midlet.randomRange(0, 9);
		}
		int part = 0;
		for (int dx = 0; dx < width; dx++) {
			for (int dy = 0; dy > height; dy--) {
				setPreviewCell(layer, dx + start[0], dy + start[1], ship, part, part, start[0], start[1]);
				part++;
			}
		}
		if (fitsFree(layer, start[0], start[1], width, height)) {
			markFootprint(layer, start[0], start[1], width, height, true);
		} else {
			markFootprint(layer, start[0], start[1], width, height, false);
		}
		placed[slot] = ship;
		placeX = (byte) start[0];
		placeY = (byte) start[1];
		shipsPlaced++;
		players[player * 10 + 2]++;
		syncSetupCursor();
	}

	private static void moveCurrentShip() {
		moveShip(setupPlayer, placedShips[currentShip], placeX, placeY, false);
	}

	/**
	 * Flips the current ship, first nudging the spot left for a horizontal result or toward larger
	 * y for an upright one until it fits. Turning a kind 3 ship upright at row 1 moves it to row
	 * 2, since it then covers rows 2, 1 and 0.
	 */
	private static void rotateCurrentShip() {
		int kind = shipKind(setupLayer, placedShips[currentShip]);
		int rotation = shipRotation(setupLayer, placedShips[currentShip]);
		int turned = rotation == 0 ? 1 : 0;
		int width = shipWidth(kind, turned);
		int height = shipHeight(kind, turned);
		while (outOfBounds(placeX, placeY, width, height)) {
			if (turned == 0) {
				placeX--;
				continue;
			}
			placeY++;
		}
		syncSetupCursor();
		moveShip(setupPlayer, placedShips[currentShip], placeX, placeY, true);
	}

	private static boolean dropCurrentShip() {
		return toggleShip(setupPlayer, placedShips[currentShip], false);
	}

	private static void pickUpCurrentShip() {
		toggleShip(setupPlayer, placedShips[currentShip], true);
	}

	/**
	 * Places every remaining ship at random: new ships are created, a ship already on the board is
	 * lifted, and random rotations and cells are tried until a drop succeeds.
	 */
	private static void autoPlace(int player) {
		while (currentShip < shipCount) {
			if (currentShip == shipsPlaced && shipsPlaced < shipCount) {
				placeNextShip(player);
				updatePlaceOffset(false);
				moveCurrentShip();
			}
			byte layer = setupLayer;
			int ship = placedShips[currentShip];
			if (hasShip(layer, fleets[layer][ship + 2], fleets[layer][ship + 3])) {
				pickUpCurrentShip();
			}
			for (boolean placed = false; !placed; placed = dropCurrentShip()) {
				if (BSC4Midlet.randomRange(0, 1) == 0) {
					rotateCurrentShip();
				}
				int x = BSC4Midlet.randomRange(0, 9);
				int y = BSC4Midlet.randomRange(0, 9);
				moveShip(setupPlayer, placedShips[currentShip], x, y, false);
			}
			currentShip++;
		}
	}

	private static boolean isSetupDone() {
		if (setupState == 4) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the half-width offset for the current ship, or 0 when first is true.
	 */
	private static void updatePlaceOffset(boolean first) {
		placeOffset = 0;
		if (!first) {
			placeOffset = (byte) (shipWidth(shipKind(setupLayer, placedShips[currentShip]),
					shipRotation(setupLayer, placedShips[currentShip])) / 2);
		}
		syncSetupCursor();
	}

	/**
	 * Aims the setup cursor at the ship's middle on the own board, shifting the column by half the
	 * row distance from 5 and fixing the row at 4: placeX 3, offset 2 and placeY 9 give column 3.
	 */
	private static void syncSetupCursor() {
		cursor[2] = ownUnit(setupPlayer);
		cursor[0] = placeX + placeOffset - (placeY - 5) / 2;
		cursor[1] = 4;
	}

	/**
	 * Called twice per frame: with markers true it draws placement markers before the board, with
	 * false the previewed ship sprites after it.
	 */
	private static void drawPreview(boolean markers) {
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 10; x++) {
				byte layer = setupLayer;
				int at = cellIndex(x, y);
				setDrawPos(cells[layer][at + 1], cells[layer][at + 2]);
				if ((cells[layer][at] & 0x10) != 0) {
					if (markers) {
						if ((cells[layer][cellIndex(x, y)] & 0x20) != 0) {
							BSC4Midlet.drawImage(54, drawX, drawY);
						} else {
							BSC4Midlet.drawImage(53, drawX, drawY);
						}
					} else {
						drawShip(layer, cells[layer][at + 9], cells[layer][at + 11], cells[layer][at + 10], false);
					}
				}
			}
		}
	}

	/**
	 * Enters a meter state; entering 2 plays sound 21 and, except for the computer's meter or
	 * control scheme 0, queues sound 22, while entering 3 raises the shown level.
	 */
	private static void setChargeState(int next) {
		switch (next) {
		case 0:
			chargeBlink = false;
			break;
		case 2:
			BSC4Midlet.playSound(21);
			if (BSC4Midlet.opponentKind == 1 && chargePlayer == 1 || BSC4Midlet.controlScheme == 0) {
				break;
			}
			BSC4Midlet.queueSound(22, 2, 0);
			break;
		case 3:
			chargeLevelShown++;
			break;
		default:
			break;
		}
		chargeState = next;
		chargeTicks = 0;
	}

	private static void resetCharge(int player) {
		charge[player] = 0;
		chargeShown = 0;
		chargeLevelShown = 0;
		setChargeState(0);
	}

	private static void showCharge(int player) {
		chargePlayer = player;
		chargeLevelShown = chargeLevel(chargeShown = charge[player]);
		setChargeState(0);
	}

	/**
	 * Result 1 adds the miss gain and 2 the hit gain; an idle meter starts filling.
	 */
	private static void addCharge(int player, int result) {
		switch (result) {
		case 1:
			charge[player] += chargeMiss;
			break;
		case 2:
			charge[player] += chargeHit;
			break;
		default:
			break;
		}
		if (chargeState == 0) {
			setChargeState(1);
		}
	}

	private static int chargeLevelOf(int player) {
		return chargeLevel(charge[player]);
	}

	/**
	 * Maps a charge to level 0 to 3 by the cumulative thresholds: with 200, 600 and 1300, a charge
	 * of 599 is level 1 and 600 is level 2.
	 */
	private static int chargeLevel(int value) {
		if (value < chargeLevel1) {
			return 0;
		}
		if (value < chargeLevel2) {
			return 1;
		}
		if (value < chargeLevel3) {
			return 2;
		}
		return 3;
	}

	/**
	 * Levels 3 and 4 share the top threshold, so the gauge span above level 3 is zero.
	 */
	private static int chargeThreshold(int level) {
		switch (level) {
		case 1:
			return chargeLevel1;
		case 2:
			return chargeLevel2;
		case 3:
		case 4:
			return chargeLevel3;
		default:
			return 0;
		}
	}

	/**
	 * Converts world pixels to screen pixels using the camera's integer part.
	 */
	private static void setDrawPos(int x, int y) {
		drawX = x - (cameraX >> 16);
		drawY = y - (cameraY >> 16);
	}

	/**
	 * Draws the map in view: background rectangles clipped to the screen, then tiles, then objects
	 * with an image whose bounds touch the view.
	 */
	private static void drawMap() {
		setDrawPos(0, 0);
		int left = -drawX;
		int top = -drawY;
		int width = BSC4Midlet.screenWidth;
		int height = BSC4Midlet.screenHeight;
		if (mapRects != null) {
			int count = mapRects.length / 5;
			for (int i = 0; i < count; i++) {
				int at = i * 5;
				int x1;
				int y1;
				int x2;
				int y2;
				if ((x1 = mapRects[at] - left) < width && (y1 = mapRects[at + 1] - top) < height
						&& (x2 = x1 + mapRects[at + 2] - 1) >= 0 && (y2 = y1 + mapRects[at + 3] - 1) >= 0) {
					if (x1 < 0) {
						x1 = 0;
					}
					if (x2 >= width) {
						x2 = width - 1;
					}
					if (y1 < 0) {
						y1 = 0;
					}
					if (y2 >= height) {
						y2 = height - 1;
					}
					Screen.graphics.setColor(mapRects[at + 4]);
					Screen.graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
				}
			}
		}
		BSC4Midlet.drawTiles(-drawX, -drawY, BSC4Midlet.screenWidth, BSC4Midlet.screenHeight);
		int viewX = -drawX;
		int viewY = -drawY;
		int viewW = BSC4Midlet.screenWidth;
		int viewH = BSC4Midlet.screenHeight;
		if (mapObjects != null) {
			for (int i = 0; i < mapObjects.length; i += 8) {
				if (mapObjects[i + 3] > 0 && mapObjects[i + 4] <= viewX + viewW && mapObjects[i + 6] >= viewX
						&& mapObjects[i + 5] <= viewY + viewH && mapObjects[i + 7] >= viewY) {
					int x = -viewX + mapObjects[i];
					int y = -viewY + mapObjects[i + 1];
					BSC4Midlet.drawImage(mapObjects[i + 3], x, y);
				}
			}
		}
	}

	/**
	 * The image id combines revealed, rotation and kind; frame selects a ship part.
	 */
	private static void drawShipSprite(int kind, int rotation, int frame, boolean revealed) {
		BSC4Midlet.drawFrame((revealed ? 73 : 63) + (kind - 1 + (rotation == 0 ? 5 : 0)), frame, drawX, drawY, 0);
	}

	/**
	 * Each arrow shows only while the camera point is away from its limit, anchor 9 on the left
	 * and anchor 8 on the right, between which moveCursor clamps it.
	 */
	private static void drawScrollArrows() {
		int y = BSC4Midlet.centerY;
		if (cameraPoint[0] != anchors[9 << 1]) {
			BSC4Midlet.drawImage(14, 10, y);
		}
		int right = BSC4Midlet.screenWidth - 10;
		if (cameraPoint[0] != anchors[8 << 1]) {
			BSC4Midlet.drawImage(15, right, y);
		}
	}

	private static void drawTurnBanner(int player) {
		BSC4Midlet.fillScreen(-16777216);
		BSC4Midlet.drawCenteredMessage(true, player == 0 ? 120 : 121);
	}

	private static boolean isReplaying() {
		if (replayState != 0) {
			return true;
		}
		return false;
	}

	private static boolean replayShowsEffects() {
		if (replayState >= 5) {
			return true;
		}
		return false;
	}

	/**
	 * Each player keeps a position in the shared shot list; any record beyond it is still to be
	 * replayed.
	 */
	private static boolean hasPendingShots(int player) {
		if (shotCount > replayIndex(player)) {
			return true;
		}
		return false;
	}

	private static void startReplay(int player) {
		replayTicks = 0;
		replaySkipped = false;
		setReplayState(1, player);
	}

	// shots hold 7 ints each: used, player, power, column, row, hit, delay
	private static void recordShot(int player, int power, int column, int row, int hitFlag, int wave) {
		// Appends one record; the delay staggers pattern waves by 800 ms, so wave 3 starts 1600 ms
		// after wave 1, and an ordinary shot (wave 0) has none.
		int at = shotCount * 7;
		int order = wave == 0 ? 1 : wave;
		shots[at] = 1;
		shots[at + 1] = player;
		shots[at + 2] = power;
		shots[at + 3] = column;
		shots[at + 4] = row;
		shots[at + 5] = hitFlag;
		shots[at + 6] = (order - 1) * 800;
		shotCount++;
	}

	/**
	 * Enters a replay state for the shot at player's replay position. A shot by the other player
	 * lands on the viewer's own board; otherwise it lands on the shooter's target board.
	 */
	private static void setReplayState(int next, int player) {
		switch (replayState) {
		case 4:
			BSC4Midlet.dismissDialog();
			break;
		default:
			break;
		}
		replayStateTicks = 0;
		replayState = next;
		replayPlayer = player;
		int at = replayIndex(player) * 7;
		int shooter = shots[at + 1];
		int column = shots[at + 3];
		int row = shots[at + 4];
		int power = shots[at + 2];
		int delay = shots[at + 6];
		replayOtherBoard = false;
		int unit = targetUnit(shooter);
		if (shooter != replayPlayer) {
			unit = ownUnit(BSC4Midlet.wrap(shooter, 1, 0, 1));
			replayOtherBoard = true;
		}
		int layer = unit / 9;
		int ship = cellShip(layer, column, row);
		int kind = shipKind(layer, ship);
		switch (next) {
		case 0:
			replaySkipped = false;
			return;
		case 1:
			return;
		case 2:
			// Pans to the shot's column, clamped to the camera limits, unless the replay was
			// skipped.
			if (!replaySkipped) {
				cameraPoint[0] = BSC4Midlet.clamp(unitX(0, column, row), anchors[9 << 1] >> 16,
						anchors[8 << 1] >> 16) << 16;
				cameraPoint[1] = anchorY(7);
				followAnchor(cameraPoint, 0);
				return;
			}
			break;
		case 3:
			return;
		case 4:
			// Result-dialog replay: applies the shot, frees images of other kinds already
			// destroyed, and shows a text for sunk, hit or miss.
			fireAt(unit, column, row);
			BSC4Midlet.closeDialog();
			if (!hasShip(layer, column, row)) {
				kind = -1;
			}
			for (int i = 0; i < STATE_IMAGES.length; i += 5) {
				int imageKind = STATE_IMAGES[i];
				int found;
				int j = 0;
				while (true) {
					if (j >= fleets[layer].length) {
						found = 0;
						break;
					}
					if (fleets[layer][j + 4] == imageKind) {
						found = j;
						break;
					}
					j += 7;
				}
				if (shipHealth(layer, found) == 0 && kind != imageKind) {
					BSC4Midlet.unloadImage(BSC4Midlet.imageSlot(STATE_IMAGES[i + 1]));
				}
			}
			if (sunkThisTurn) {
				resultTextId = stateImage(kind, 3);
			} else if (hitThisTurn) {
				resultTextId = stateImage(kind, 2);
			} else {
				resultTextId = 23;
			}
			BSC4Midlet.openDialog(BSC4Midlet.centerX, BSC4Midlet.centerY, 240, 148, 3, 132);
			BSC4Midlet.addDialogLine(1, resultTextId, 36);
			BSC4Midlet.layoutDialog();
			return;
		case 5:
		case 6: {
			fireAt(unit, column, row);
			// In playMode 3 stats go to player 0, a hit charges the computer and an ordinary miss
			// charges player 0; otherwise an ordinary miss charges the current player.
			int scorer = currentPlayer;
			if (BSC4Midlet.playMode == 3) {
				if (isShot(layer, column, row) && hasShip(layer, column, row)) {
					addCharge(1, 2);
				}
				scorer = 0;
			}
			if (power == 0 && !hasShip(layer, column, row)) {
				addCharge(scorer, 1);
			}
			int effectKind;
			int endAction;
			if (isSunk(layer, column, row)) {
				effectKind = 2;
				endAction = 4;
				BSC4Midlet.addStat(scorer, 1, 1);
				damageFleet(shooter + 1 & 1, shipKind(layer, cellShip(layer, column, row)));
			} else if (isShot(layer, column, row) && hasShip(layer, column, row)) {
				effectKind = 1;
				endAction = 0;
				BSC4Midlet.addStat(scorer, 1, 1);
				damageFleet(shooter + 1 & 1, shipKind(layer, cellShip(layer, column, row)));
			} else {
				effectKind = 0;
				endAction = 0;
				BSC4Midlet.addStat(scorer, 2, 1);
			}
			spawnShotEffects(effectKind, unit, column, row, delay, endAction);
			// Pattern shots spawn every recorded cell in this one call, advancing the replay
			// position and re-entering the state for each; their stored delays keep the waves
			// apart.
			if (BSC4Midlet.gameVariant == 5 && power > 0 && hasPendingShots(replayPlayer)) {
				countShot(replayPlayer);
				if (hasPendingShots(replayPlayer)) {
					setReplayState(replayState, replayPlayer);
				}
				return;
			}
			break;
		}
		case 7:
		case 8: {
			// Shots on the viewer's own board: in playMode 3 the computer gets the miss stat and
			// ordinary-miss charge and hit stats go to player 1; the defender, player 0 there or
			// the current player otherwise, gains hit charge.
			fireAt(unit, column, row);
			int scorer = currentPlayer;
			if (BSC4Midlet.playMode == 3) {
				if (!hasShip(layer, column, row)) {
					BSC4Midlet.addStat(1, 2, 1);
					if (power == 0) {
						addCharge(1, 1);
					}
				}
				scorer = 0;
			}
			if (isShot(layer, column, row) && hasShip(layer, column, row)) {
				if (BSC4Midlet.playMode == 3) {
					BSC4Midlet.addStat(1, 1, 1);
				}
				addCharge(scorer, 2);
			}
			int effectKind;
			int endAction;
			// Fleet damage for these effects comes when the falling image lands, through end
			// action 2.
			if (isSunk(layer, column, row)) {
				effectKind = 5;
				endAction = 2;
			} else if (isShot(layer, column, row) && hasShip(layer, column, row)) {
				effectKind = 4;
				endAction = 2;
			} else {
				effectKind = 3;
				endAction = 0;
			}
			spawnShotEffects(effectKind, unit, column, row, delay, endAction);
			if (BSC4Midlet.gameVariant == 5 && power > 0 && hasPendingShots(replayPlayer)) {
				countShot(replayPlayer);
				if (hasPendingShots(replayPlayer)) {
					setReplayState(replayState, replayPlayer);
					return;
				}
			}
			break;
		}
		case 9:
			// Finishing a shot marks both of the replay player's layers resolved and, for a single
			// shot, advances past it.
			revealShips(((replayPlayer << 1) + 1) * 9);
			revealShips((replayPlayer << 1) * 9);
			if (hasPendingShots(replayPlayer)) {
				countShot(replayPlayer);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Advances all effects and then the replay state; fast doubles the elapsed time.
	 */
	private static void updateReplay(boolean fast) {
		replayDelta = fast ? AALMidlet.clampedDelta << 1 : AALMidlet.clampedDelta;
		replayStateTicks += replayDelta;
		replayTicks += replayDelta;
		if (replayState != 0) {
			for (int i = 0; i < effects.length; i += 22) {
				if (effects[i] != 0) {
					effects[i + 8] -= replayDelta;
					// An effect starts once its delay runs out, playing its sound once; time past
					// zero counts as elapsed.
					if (effects[i + 8] < 0) {
						if ((effects[i] & 2) == 0) {
							effects[i] |= 2;
							if (effects[i + 20] != -1) {
								BSC4Midlet.playTrack(effects[i + 20], 1);
							}
						}
						int overdue = -effects[i + 8];
						effects[i + 8] = 0;
						effects[i + 18] += overdue;
						if (effects[i + 18] < effects[i + 19] && Frames.remaining(effects[i + 7]) != 0) {
							effects[i + 7] = BSC4Midlet.animations[effects[i + 6]].advance(effects[i + 7], replayDelta);
							switch (effects[i + 17]) {
							case 0:
								effects[i + 9] = effects[i + 11];
								effects[i + 10] = effects[i + 12];
								break;
							case 1: {
								// Motion 1 moves linearly from the start point to the end point:
								// progress is elapsed / duration in 16.16, so 125 of 250 ms gives
								// 32768 and a 100-pixel gap yields 50 pixels.
								int progress = (effects[i + 18] << 16) / effects[i + 19];
								int dx = effects[i + 13] - effects[i + 11] >> 16;
								int dy = effects[i + 14] - effects[i + 12] >> 16;
								effects[i + 9] = effects[i + 11] + dx * progress;
								effects[i + 10] = effects[i + 12] + dy * progress;
								break;
							}
							default:
								break;
							}
						} else {
							finishEffect(i);
						}
					}
				}
			}
		}
		switch (replayState) {
		// With a shot pending, the result dialog is shown only outside ruleSet 8 and 9 and without
		// a pattern shot; otherwise effects start at once. With nothing pending the replay ends.
		case 1:
			if (replayOtherBoard) {
				setReplayState(2, replayPlayer);
				return;
			}
			if (hasPendingShots(replayPlayer)) {
				if (BSC4Midlet.ruleSet != 8 && BSC4Midlet.ruleSet != 9 && !specialUsed) {
					setReplayState(4, replayPlayer);
					return;
				}
				setReplayState(5, replayPlayer);
				return;
			}
			break;
		case 2:
			if (!replaySkipped && isCameraMoving()) {
				return;
			}
			setReplayState(3, replayPlayer);
			return;
		case 3:
			if (hasPendingShots(replayPlayer)) {
				// Waits 250 ms before showing shots on the own board.
				if (replayStateTicks > 250) {
					setReplayState(7, replayPlayer);
					return;
				}
				return;
			}
			break;
		case 4:
			setReplayState(5, replayPlayer);
			return;
		case 5:
		case 6:
		case 7:
		case 8: {
			// Confirm skips: every effect is finished at once, and the skip carries over to later
			// shots of this replay.
			if (replaySkipped || BSC4Midlet.isKeyPressed(1) || BSC4Midlet.isSoftKeyPressed(5)) {
				replaySkipped = true;
				for (int i = 0; i < effects.length; i += 22) {
					if (effects[i + 1] >= 0) {
						finishEffect(i);
					}
				}
			}
			boolean pending = false;
			for (int i = 0; i < effects.length; i += 22) {
				if (effects[i] != 0) {
					pending = true;
					break;
				}
			}
			if (!pending) {
				setReplayState(9, replayPlayer);
				return;
			}
			return;
		}
		case 9:
			// Loops back for the next recorded shot or ends the replay.
			if (hasPendingShots(replayPlayer)) {
				setReplayState(1, replayPlayer);
				return;
			}
			break;
		default:
			return;
		}
		setReplayState(0, replayPlayer);
	}

	/**
	 * Returns the given column of the row for kind, or 23 when no row matches, as for a miss with
	 * kind -1.
	 */
	private static int stateImage(int kind, int column) {
		for (int i = 0; i < STATE_IMAGES.length; i += 5) {
			if (kind == STATE_IMAGES[i]) {
				return STATE_IMAGES[i + column];
			}
		}
		return 23;
	}

	/**
	 * Stores the 16.16 world point of the cursor cell so followCursor can track it.
	 */
	private static void updateCursorPos() {
		int unit = cursor[2];
		int column = cursor[0];
		int row = cursor[1];
		cursor[3] = unitX(unit, column, row) << 16;
		cursor[4] = unitY(unit, column, row) << 16;
	}

	private static void setCursor(int unit, int column, int row) {
		cursor[2] = unit;
		cursor[0] = column;
		cursor[1] = row;
	}

	/**
	 * On the target board moves the aim cell within 0..9 and stores it as the player's aim;
	 * otherwise shifts the setup cursor or the camera point by 5 pixels per step, clamped between
	 * anchors 9 and 8, and the camera snaps to it with divisor 1.
	 */
	private static void moveCursor(int dx, int dy, boolean inSetup) {
		if (cursor[2] == targetUnit(currentPlayer)) {
			cursor[0] = BSC4Midlet.clamp(cursor[0] + dx, 0, 9);
			cursor[1] = BSC4Midlet.clamp(cursor[1] + dy, 0, 9);
			int player = currentPlayer;
			players[player * 10 + 7] = cursor[0];
			players[player * 10 + 8] = cursor[1];
			return;
		}
		if (inSetup) {
			cursor[3] = BSC4Midlet.clamp(cursor[3] + (dx * 5 << 16), anchors[9 << 1], anchors[8 << 1]);
			return;
		}
		cameraPoint[0] = BSC4Midlet.clamp(cameraPoint[0] + (dx * 5 << 16), anchors[9 << 1], anchors[8 << 1]);
		followPoint(cameraPoint, 0, 1, 1);
	}

	/**
	 * The camera tracks the cursor's stored world point with divisor 8.
	 */
	private static void followCursor() {
		followPoint(cursor, 3, 4, 8);
	}

	private static int shipX(int layer, int ship) {
		return fleets[layer][ship + 2];
	}

	private static int shipY(int layer, int ship) {
		return fleets[layer][ship + 3];
	}

	private static int shipKind(int layer, int ship) {
		return fleets[layer][ship + 4];
	}

	private static int shipRotation(int layer, int ship) {
		return fleets[layer][ship + 6];
	}

	private static int shipHealth(int layer, int ship) {
		return fleets[layer][ship + 5];
	}

	/**
	 * Cells covered by a kind: the product of its two SHIP_DIMENSIONS entries, so 4 for kind 4.
	 */
	private static int shipCellCount(int kind) {
		return SHIP_DIMENSIONS[kind << 1] * SHIP_DIMENSIONS[(kind << 1) + 1];
	}

	/**
	 * Rotation 0 uses the second entry as width, other rotations the first.
	 */
	private static int shipWidth(int kind, int rotation) {
		if (rotation == 0) {
			return SHIP_DIMENSIONS[(kind << 1) + 1];
		}
		return SHIP_DIMENSIONS[kind << 1];
	}

	// ships extend upwards, so the height is negative
	private static int shipHeight(int kind, int rotation) {
		if (rotation == 0) {
			return -SHIP_DIMENSIONS[kind << 1];
		}
		return -SHIP_DIMENSIONS[(kind << 1) + 1];
	}

	private static void copyFleet(int from, int to) {
		for (int i = 0; i < 70; i++) {
			fleets[to][i] = fleets[from][i];
		}
	}

	/**
	 * Called for each ship cell: a rotated ship draws this cell's part frame at the ship origin,
	 * while an unrotated ship is drawn once, whole, from the cell whose part index is 0.
	 */
	private static void drawShip(int layer, int ship, int firstPart, int part, boolean revealed) {
		int kind = shipKind(layer, ship);
		int rotation;
		if ((rotation = shipRotation(layer, ship)) != 0) {
			int x = shipX(layer, ship);
			int y = shipY(layer, ship);
			int unit = layer * 9;
			setDrawPos(unitX(unit, x, y), unitY(unit, x, y));
			drawShipSprite(kind, rotation, part, revealed);
			return;
		}
		if (firstPart == 0) {
			drawShipSprite(kind, rotation, 0, revealed);
		}
	}

	/**
	 * Starts slide 1 (in) or 2 (out) for the parts in hudParts, or with 0 finishes a slide, hiding
	 * parts that slid out and snapping positions. A part already at its target does not move, and
	 * when both are there the slide ends at once. Each call first marks both bars visible.
	 */
	private static void setHudAnim(int anim) {
		boolean wasVisible = bottomHudVisible;
		topHudVisible = true;
		bottomHudVisible = true;
		if (anim != 0) {
			if (anim == 1) {
				if ((hudParts & 1) != 0) {
					topHudFrom = -86;
					topHudTo = 2;
				}
				if ((hudParts & 2) != 0) {
					bottomHudFrom = -66;
					bottomHudTo = 2;
				}
				if (topHudPos == topHudTo && bottomHudPos == bottomHudTo) {
					anim = 0;
				} else if (topHudPos == topHudTo) {
					topHudFrom = topHudTo;
				} else if (bottomHudPos == bottomHudTo) {
					bottomHudFrom = bottomHudTo;
				}
				// When the HUD comes back after hiding it shows the current player with extras,
				// except that in state 5, and in states 4 and 17 for the other board, it shows the
				// opposing player without extras, and state 3 shows no extras.
				if (hudAnim == 2 || !wasVisible) {
					hudPlayer = currentPlayer;
					hudShowExtras = true;
					if (turnState != 5 && (turnState != 17 && turnState != 4 || !replayOtherBoard)) {
						if (turnState == 3) {
							hudShowExtras = false;
						}
					} else {
						hudPlayer = BSC4Midlet.wrap(hudPlayer, 1, 0, 1);
						hudShowExtras = false;
					}
				}
			} else if (anim == 2) {
				if ((hudParts & 1) != 0) {
					topHudFrom = 2;
					topHudTo = -86;
				}
				if ((hudParts & 2) != 0) {
					bottomHudFrom = 2;
					bottomHudTo = -66;
				}
				if (topHudPos == topHudTo && bottomHudPos == bottomHudTo) {
					anim = 0;
				} else if (topHudPos == topHudTo) {
					topHudFrom = topHudTo;
				} else if (bottomHudPos == bottomHudTo) {
					bottomHudFrom = bottomHudTo;
				}
			}
		} else {
			if (hudAnim == 2) {
				if ((hudParts & 1) != 0) {
					topHudVisible = false;
				}
				if ((hudParts & 2) != 0) {
					bottomHudVisible = false;
				}
			}
			topHudPos = topHudTo;
			bottomHudPos = bottomHudTo;
		}
		hudTicks = 0;
		hudRequest = 0;
		hudAnim = anim;
	}

	private static void showHud(int parts) {
		hudParts = 3;
		hudRequest = 1;
	}

	/**
	 * Queues a slide out for the given parts; update starts it when no slide is running.
	 */
	private static void hideHud(int parts) {
		hudParts = parts;
		hudRequest = 2;
	}

	/**
	 * True when no HUD slide is running.
	 */
	private static boolean isHudIdle() {
		if (hudAnim == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Removes one intact cell of kind from a side's HUD fleet and starts a 1300 ms blink; kind 4
	 * on side 1 uses index 7.
	 */
	private static void damageFleet(int player, int kind) {
		damagedPlayer = player;
		damagedKind = kind;
		fleetHealth[(kind - 1 << 1) + player]--;
		damageBlinkTicks = 1300;
	}

	/**
	 * Copies the saved HUD fleet state back, undoing damage shown since it was saved.
	 */
	private static void restoreFleetHealth() {
		for (int i = savedFleetHealth.length - 1; i >= 0; i--) {
			fleetHealth[i] = savedFleetHealth[i];
		}
	}
}
