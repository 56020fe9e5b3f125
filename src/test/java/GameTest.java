/*
 * Plays the sea battle through GameDriver in MicroEmulator. Each test chooses play mode, variant
 * and rule set on the start screen, then sets fleets up, aims and fires with key presses, and
 * reads BoardGame's and BSC4Midlet's static fields by reflection to check the result.
 * GameDriver.start launches the MIDlet only once, so every test shares one instance and its
 * statics. Waits poll those fields because the game runs on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sea battle's jobs, played through the phone's keys in MicroEmulator.
 */
public class GameTest extends GameDriver {

    @Before
    public void startMidlet() throws Exception {
        start();
        // Tutorials are off by default so their dialogs do not appear mid-test. The
        // advanced-variant test turns one back on.
        BSC4Midlet.tutorialPending = false;
        BSC4Midlet.timedTutorialPending = false;
        BSC4Midlet.secondCharacter = 0;
    }

    @After
    public void backToStart() throws Exception {
        // leaveGame returns at once when the game canvas is not on screen, for example after a
        // test ends at the start screen.
        leaveGame();
    }

    private static Vector dialogRows() throws Exception {
        return (Vector) field(BSC4Midlet.class, "dialogRows").get(null);
    }

    /**
     * Rows are joined with spaces so that startsWith can match a sentence that spans several rows.
     */
    private static String dialogText() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < dialogRows().size(); i++) {
            text.append(dialogRows().elementAt(i)).append(' ');
        }
        return text.toString();
    }

    /**
     * Counts the cells of one layer that carry flag bit 2, the shot flag. Layer player << 1 is
     * that player's own board, so shotCells(0) counts the computer's shots at player 0.
     */
    private static int shotCells(int layer) {
        int count = 0;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                if ((cellFlags(layer, x, y) & 2) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * stats is indexed [player][stat]. Index 0 is the win count read into the results text.
     */
    private static int stat(int player, int stat) throws Exception {
        return ((int[][]) field(BSC4Midlet.class, "stats").get(null))[player][stat];
    }

    private static void waitSetupState(final int setupState) throws Exception {
        waitUntil("setup state " + setupState, new Condition() {
            public boolean holds() {
                return getInt("setupState") == setupState;
            }
        }, 3000);
    }

    private static void waitTurnState(final int turnState) throws Exception {
        waitUntil("turn state " + turnState, new Condition() {
            public boolean holds() {
                return getInt("turnState") == turnState;
            }
        }, 10000);
    }

    /**
     * The player fires at the other fleet's ships until it wins; rule set 7 keeps the turn.
     */
    private static void sinkTheFleet(final int player) throws Exception {
        // Each pass fires at the first unshot ship cell. untilAiming only presses OK and Continue,
        // so a pass returns only when the turn comes back to the same player.
        while (getInt("winner") < 0) {
            untilAiming(player);
            fireAt(findTarget(player, true));
            advanceUntil("the shot's replay", new Condition() {
                public boolean holds() {
                    // The shot is done once someone has won, or once the game is back to aiming
                    // (turnState 9) with no replay running and no dialog open.
                    return getInt("winner") >= 0 || getInt("turnState") == 9 && getInt("replayState") == 0
                            && BSC4Midlet.isDialogDone();
                }
            });
        }
    }

    private static void waitFinalDialog() throws Exception {
        advanceUntil("the final dialog", new Condition() {
            public boolean holds() {
                // turnState 19 with a dialog ready for OK is the end-of-battle dialog.
                return getInt("turnState") == 19 && BSC4Midlet.isDialogReady();
            }
        });
    }

    @Test
    public void startShowsTheStartScreenThenTheGameCanvas() throws Exception {
        assertTrue(current() instanceof List);
        // Both background threads already run at the start screen, before any game is chosen.
        assertTrue(((Thread) field(AALMidlet.class, "watchdog").get(null)).isAlive());
        assertTrue(((Thread) field(AALMidlet.class, "gameThread").get(null)).isAlive());
        // Play mode 3 is a game against the computer, variant 4 is the basic game and rule set 0
        // the standard rules. The settings test shows the start list's items that change these
        // values.
        startGame(3, 4, 0);
        assertSame(Platform.canvas, current());
        waitDialogReady();
        assertTrue(dialogText().startsWith("Player 1, set up your fleet."));
    }

    @Test
    public void gameAgainstTheComputerIsPlayedToTheEndAndTheResultsShown() throws Exception {
        // Wins are read before the game because stats outlive each game in a static field.
        int wins = stat(0, 0);
        startGame(3, 4, 0);
        autoSetup(1);
        waitUntil("the computer's fleet", new Condition() {
            public boolean holds() {
                return getInt("gameStep") == 3;
            }
        }, 3000);
        int[] players = (int[]) get("players");
        // players holds ten ints per player, as indices 5 and 15 for the two characters show.
        // Index 12 is therefore a field of player 1, the computer.
        assertEquals("ships afloat for the computer", 5, players[12]);
        // The value stays -1 until the first turn, so the per-turn check is skipped then.
        int computerShots = -1;
        while (getInt("winner") < 0) {
            untilAiming(0);
            int shots = shotCells(0);
            if (computerShots >= 0) {
                // Under rule set 0, the turn passes after every shot, so each computer turn adds
                // exactly one shot cell to player 0's own board.
                assertEquals("the computer fires at a new cell each turn", computerShots + 1, shots);
            }
            computerShots = shots;
            // Only ship cells are fired at. The 17 ship cells are sunk in 17 shots, which is the
            // "Hits: 17" checked below.
            fireAt(findTarget(0, true));
            advanceUntil("the turn to pass", new Condition() {
                public boolean holds() {
                    return getInt("currentPlayer") == 1 || getInt("winner") >= 0;
                }
            });
        }
        assertEquals(0, getInt("winner"));
        assertTrue("the computer has fired", computerShots > 0);
        waitFinalDialog();
        assertTrue(dialogText().startsWith("Player 1 wins the battle!"));
        press(FIRE);
        waitUntil("the results", new Condition() {
            public boolean holds() {
                return current() instanceof Form;
            }
        }, 5000);
        Form results = (Form) current();
        String text = ((StringItem) results.get(0)).getText();
        // The results text must show the win count raised by exactly one.
        assertTrue(text, text.startsWith("Player 1\nWins: " + (wins + 1) + "\nHits: 17\n"));
        assertTrue(((StringItem) results.get(1)).getText().startsWith("Computer\nWins: "));
        ((BSC4Midlet) AALMidlet.instance).commandAction(null, results);
        waitUntil("the start screen", new Condition() {
            public boolean holds() {
                return current() instanceof List;
            }
        }, 3000);
        // BoardGame.cells is null once back at the start screen.
        assertNull("the game is freed", get("cells"));
    }

    @Test
    public void twoPlayersHandOverAndTheWinnerIsNamed() throws Exception {
        // rule set 7 lets player 1 sink the whole fleet in one turn once both have shot
        startGame(2, 4, 7);
        autoSetup(1);
        autoSetup(2);
        // Records whether each player has missed once. Both must miss before player 0 may sink the
        // fleet in a single turn.
        boolean[] missed = new boolean[2];
        while (true) {
            advanceUntil("a turn", new Condition() {
                public boolean holds() {
                    return getInt("turnState") == 9 && BSC4Midlet.isDialogDone() && getInt("replayState") == 0;
                }
            });
            final int shooter = getInt("currentPlayer");
            // Once both players have missed, player 0 sinks the whole fleet, leaving the loop with
            // that player to move.
            if (shooter == 0 && missed[0] && missed[1]) {
                break;
            }
            // Aims at an empty cell so that the turn passes to the other player.
            final int[] miss = findTarget(shooter, false);
            fireAt(miss);
            missed[shooter] = true;
            final int other = 1 - shooter;
            // turnState 16 is the banner that hands the phone over. The other player is already
            // current when it shows.
            advanceUntil("the hand-over banner", new Condition() {
                public boolean holds() {
                    return getInt("turnState") == 16;
                }
            });
            assertEquals(other, getInt("currentPlayer"));
            press(FIRE);
            // The miss must show on the other player's own board, layer other << 1, with the shot
            // bit at the same cell.
            advanceUntil("the shot replayed on the own board", new Condition() {
                public boolean holds() {
                    return (cellFlags(other << 1, miss[0], miss[1]) & 2) != 0;
                }
            });
        }
        sinkTheFleet(0);
        waitFinalDialog();
        assertTrue(dialogText().startsWith("Player 1 wins the battle!"));
    }

    @Test
    public void fleetSetupMovesRotatesRefusesOverlapsAutoPlacesEditsAndConfirms() throws Exception {
        startGame(3, 4, 0);
        waitDialogReady();
        // FIRE closes the setup help and puts the first ship, the carrier, in hand (setupState 2).
        press(FIRE);
        final int[][] fleets = (int[][]) get("fleets");
        waitSetupState(2);
        // fleets[player] holds seven ints per ship, with +2 the x position. The carrier starts at
        // x 3, and one RIGHT press moves it to 4.
        assertEquals(3, fleets[0][2]);
        press(RIGHT);
        assertEquals(4, fleets[0][2]);
        assertTrue(command(9));
        // Command 9 rotates the ship in hand, setting its +6 entry to 1.
        assertEquals("rotated", 1, fleets[0][6]);
        press(FIRE);
        assertEquals("the carrier is dropped", 1, getInt("currentShip"));
        // After the drop, own-board cell (4,1) carries ship bit 1.
        assertTrue((cellFlags(0, 4, 1) & 1) != 0);
        // the battleship across the carrier's column
        moveShipTo(3, 3);
        press(FIRE);
        // The drop is refused: the same ship stays in hand and setupState stays 2.
        assertEquals("a drop on a ship is refused", 1, getInt("currentShip"));
        assertEquals(2, getInt("setupState"));
        moveShipTo(3, 7);
        press(FIRE);
        assertEquals(2, getInt("currentShip"));
        // Command 7 places the remaining ships automatically and moves to the fleet review,
        // setupState 3.
        assertTrue(command(7));
        assertEquals(3, getInt("setupState"));
        int shipCells = 0;
        for (int i = 0; i < 100; i++) {
            shipCells += cellFlags(0, i % 10, i / 10) & 1;
        }
        // The ship bits of all 100 own-board cells must add up to 17 for the whole fleet.
        assertEquals(17, shipCells);
        // Command 6 reopens editing with the carrier in hand again. The carrier's cells lose their
        // ship bit.
        assertTrue(command(6));
        assertEquals("editing starts from the carrier", 0, getInt("currentShip"));
        assertEquals(0, cellFlags(0, 4, 1) & 1);
        // Five FIRE presses drop each ship again where it lies, ending back at the review.
        for (int ship = 0; ship < 5; ship++) {
            press(FIRE);
        }
        assertEquals(3, getInt("setupState"));
        // Command 3 confirms the fleet. gameStep 2 or more means setup has passed on to the
        // computer.
        assertTrue(command(3));
        waitUntil("the computer's setup", new Condition() {
            public boolean holds() {
                return getInt("gameStep") >= 2;
            }
        }, 3000);
    }

    /**
     * Moves the placement position by direction keys, x first, then y. press already waits for a
     * frame to take each key, and 30 presses is the cap before the position asserts fail.
     */
    private static void moveShipTo(int x, int y) throws Exception {
        for (int tries = 0; tries < 30 && (getInt("placeX") != x || getInt("placeY") != y); tries++) {
            int px = getInt("placeX");
            int py = getInt("placeY");
            press(px < x ? RIGHT : px > x ? LEFT : py < y ? DOWN : UP);
        }
        assertEquals(x, getInt("placeX"));
        assertEquals(y, getInt("placeY"));
    }

    @Test
    public void aimingMovesTheCursorSwitchesBoardsAndRefusesAShotCell() throws Exception {
        startGame(3, 4, 0);
        autoSetup(1);
        untilAiming(0);
        // cursor[2] is the board being aimed at, and 0 is the own board. The value is kept to
        // check that the switch back returns to it.
        int target = cursor()[2];
        aim(5, 5);
        aim(6, 6);
        assertTrue(command(4));
        assertEquals("the own board", 0, cursor()[2]);
        int[] cameraPoint = (int[]) get("cameraPoint");
        int[] anchors = (int[]) get("anchors");
        // cameraY is shifted right by 16 before comparing, and the wait ends within 2 of the
        // lowest view, worldHeight minus screenHeight.
        waitUntil("the view of the own board", new Condition() {
            public boolean holds() {
                return getInt("cameraY") >> 16 >= BSC4Midlet.worldHeight - BSC4Midlet.screenHeight - 2;
            }
        }, 5000);
        // Holding RIGHT for 800 ms pans to anchors[16], the right limit. A shorter LEFT hold then
        // moves the view back off that limit.
        hold(RIGHT, 800);
        assertEquals("panned to the right limit", anchors[16], cameraPoint[0]);
        hold(LEFT, 300);
        assertTrue(cameraPoint[0] < anchors[16]);
        int shots = getInt("shotCount");
        press(FIRE);
        // FIRE on the own board adds no shot.
        assertEquals("no shot at the own board", shots, getInt("shotCount"));
        assertTrue(command(4));
        assertEquals(target, cursor()[2]);
        // Switching back keeps the column aimed at before the switch.
        assertEquals(6, cursor()[0]);
        final int[] cell = { 6, 6 };
        fireAt(cell);
        assertEquals(shots + 1, getInt("shotCount"));
        advanceUntil("the computer's turn", new Condition() {
            public boolean holds() {
                return getInt("currentPlayer") == 1;
            }
        });
        untilAiming(0);
        shots = getInt("shotCount");
        // Cell (6,6) was shot in the previous turn. Firing there again adds no shot and the game
        // stays in aiming, turnState 9.
        fireAt(cell);
        frames(3);
        assertEquals("a cell already shot is refused", shots, getInt("shotCount"));
        assertEquals(9, getInt("turnState"));
    }

    @Test
    public void ruleSet7GivesAnotherShotAfterAHit() throws Exception {
        startGame(3, 4, 7);
        autoSetup(1);
        untilAiming(0);
        int computerShots = shotCells(0);
        fireAt(findTarget(0, true));
        untilAiming(0);
        // Under rule set 7, the player aims again right after a hit, with no computer shot in
        // between. A miss then passes the turn.
        assertEquals("no computer turn after a hit", computerShots, shotCells(0));
        fireAt(findTarget(0, false));
        advanceUntil("the computer's turn after a miss", new Condition() {
            public boolean holds() {
                return getInt("currentPlayer") == 1;
            }
        });
    }

    @Test
    public void salvoFiresAShotPerShipThenShowsTheResultsPanel() throws Exception {
        // Rule set 8 gives one shot per ship afloat, so five shots at the start.
        startGame(3, 4, 8);
        autoSetup(1);
        untilAiming(0);
        int computerShots = shotCells(0);
        int[] fleets = ((int[][]) get("fleets"))[1];
        assertEquals(5, ((Number) get("shotsLeft")).intValue());
        // two hits on the carrier, one on the destroyer, two misses
        int carrierX = -1;
        int destroyerX = -1;
        // Scans five ships at seven ints apart. The offset of the entry whose +4 value is 5 goes
        // to carrierX, and that of the entry whose +4 value is 1 goes to destroyerX.
        for (int ship = 0; ship < 35; ship += 7) {
            if (fleets[ship + 4] == 5) {
                carrierX = ship;
            } else if (fleets[ship + 4] == 1) {
                destroyerX = ship;
            }
        }
        // The carrier's second cell depends on +6. When +6 is 0 the cell is x+1 on the same row,
        // and when it is 1 it is the same x at y-1, for example (2,6) then (2,5). The two nulls
        // become misses at the first empty cells.
        int[][] targets = { { fleets[carrierX + 2], fleets[carrierX + 3] },
                { fleets[carrierX + 2] + (fleets[carrierX + 6] == 0 ? 1 : 0), fleets[carrierX + 3] - fleets[carrierX + 6] },
                { fleets[destroyerX + 2], fleets[destroyerX + 3] }, null, null };
        for (int i = 0; i < 5; i++) {
            fireAt(targets[i] != null ? targets[i] : findTarget(0, false));
            frames(2);
        }
        assertEquals(computerShots + 5, getInt("shotCount"));
        advanceUntil("the results panel", new Condition() {
            public boolean holds() {
                // state 2 is the results panel that follows the salvo.
                return getInt("state") == 2;
            }
        });
        // Two ships were hit, so the panel has two pages.
        assertEquals("a page per ship hit", 2, getInt("maxPage"));
        int[] entries = (int[]) get("entries");
        // The carrier's page data starts at entries[0] and the destroyer's at entries[20]. Index 1
        // and 2 hold the first hit's cell.
        assertEquals(5, entries[0]);
        assertEquals(targets[0][0], entries[1]);
        assertEquals(targets[0][1], entries[2]);
        assertEquals(5, entries[4]);
        assertEquals(1, entries[20]);
        assertEquals(1, getInt("pageNo"));
        // RIGHT and LEFT turn pages. FIRE steps forward from page 1, and FIRE on the last page
        // closes the panel.
        press(RIGHT);
        assertEquals(2, getInt("pageNo"));
        press(LEFT);
        assertEquals(1, getInt("pageNo"));
        press(FIRE);
        assertEquals(2, getInt("pageNo"));
        press(FIRE);
        waitUntil("the panel to close and the computer's salvo", new Condition() {
            public boolean holds() {
                return getInt("state") == 0 && getInt("currentPlayer") == 1;
            }
        }, 10000);
        untilAiming(0);
        // The computer's salvo also fires one shot for each of its five ships.
        assertEquals("the computer fires one shot per ship", computerShots + 5, shotCells(0));
    }

    @Test
    public void timedRulesCountDownTheTurnAndEachShot() throws Exception {
        // Character 1 sets the turn time. It is put back at the end because every test shares the
        // MIDlet.
        BSC4Midlet.firstCharacter = 1;
        startGame(3, 4, 9);
        autoSetup(1);
        advanceUntil("the timed rules dialog", new Condition() {
            public boolean holds() {
                return getInt("turnState") == 8 && getInt("currentPlayer") == 0 && BSC4Midlet.isDialogReady();
            }
        });
        assertTrue(dialogText().startsWith("Timed rules:"));
        // The turn clock holds at 10000 while the timed-rules dialog is open.
        assertEquals("the clock waits for the dialog", 10000, getInt("timeLeft"));
        press(FIRE);
        waitTurnState(9);
        assertEquals("the turn time of character 1", 2250, getInt("turnTimeLimit"));
        assertTrue(command(4));
        frames(3);
        // Switching to the own board with command 4 stops the clock, so timeLeft holds across five
        // frames.
        int onOwnBoard = getInt("timeLeft");
        frames(5);
        assertEquals("the clock stops on the own board", onOwnBoard, getInt("timeLeft"));
        assertTrue(command(4));
        int shots = getInt("shotCount");
        fireAt(findTarget(0, false));
        assertTrue(getInt("timeLeft") < onOwnBoard);
        assertEquals(shots + 1, getInt("shotCount"));
        // Right after a shot a countdown runs and further shots are refused. The countdown ends
        // when score reaches 0.
        fireAt(findTarget(0, false));
        assertEquals("no shot while the countdown runs", shots + 1, getInt("shotCount"));
        waitUntil("the countdown", new Condition() {
            public boolean holds() {
                return getInt("score") == 0;
            }
        }, 4000);
        fireAt(findTarget(0, false));
        assertEquals(shots + 2, getInt("shotCount"));
        // Once the turn's time is used up, timeLeft is 0, turnState is 10 and the results panel is
        // open. The pound key closes the panel.
        waitUntil("the end of the turn's time and the results panel", new Condition() {
            public boolean holds() {
                return getInt("turnState") == 10 && getInt("state") == 2;
            }
        }, 15000);
        assertEquals(0, getInt("timeLeft"));
        press(CONFIRM);
        waitUntil("the computer's turn", new Condition() {
            public boolean holds() {
                return getInt("currentPlayer") == 1;
            }
        }, 10000);
        BSC4Midlet.firstCharacter = 0;
    }

    @Test
    public void advancedVariantChargesFiresSpecialsAndShowsTheTutorialOnce() throws Exception {
        BSC4Midlet.tutorialPending = true;
        startGame(3, 5, 0);
        autoSetup(1);
        advanceUntil("the tutorial", new Condition() {
            public boolean holds() {
                // turnState 7 with a ready dialog is the tutorial. Showing it clears
                // tutorialPending.
                return getInt("turnState") == 7 && BSC4Midlet.isDialogReady();
            }
        });
        assertTrue(dialogText().startsWith("Advanced game: every hit and miss"));
        assertFalse(BSC4Midlet.tutorialPending);
        int[] charge = (int[]) get("charge");
        // Two misses in a row each add 100 to player 0's charge.
        for (int miss = 0; miss < 2; miss++) {
            untilAiming(0);
            int before = charge[0];
            if (miss == 1) {
                // the computer, searching, has its gauge full: it fires its strongest special
                charge[1] = getInt("chargeLevel3");
                set("phase", new Integer(0));
            }
            fireAt(findTarget(0, false));
            advanceUntil("the miss's replay", new Condition() {
                public boolean holds() {
                    return getInt("currentPlayer") == 1;
                }
            });
            assertEquals("a miss charges 100", before + 100, charge[0]);
        }
        untilAiming(0);
        // The computer has fired one special, counted in stat 6.
        assertEquals(1, stat(1, 6));
        int[] shots = (int[]) get("shots");
        int computerPattern = 0;
        for (int i = 0; i < getInt("shotCount"); i++) {
            // shots keeps seven ints per shot. Entries with +1 equal to 1 and +2 equal to 3 are
            // counted, and more than one means the computer fired a pattern.
            if (shots[i * 7 + 1] == 1 && shots[i * 7 + 2] == 3) {
                computerPattern++;
            }
        }
        assertTrue("the computer's pattern shot", computerPattern > 1);
        // A charge at chargeLevel1 is enough for the star key's special, fired at (4,4).
        charge[0] = getInt("chargeLevel1");
        int before = getInt("shotCount");
        aim(4, 4);
        press(SPECIAL);
        assertEquals(1, stat(0, 4));
        assertEquals("the charge is spent", 0, charge[0]);
        int count = getInt("shotCount") - before;
        assertTrue("a pattern of shots", count > 1);
        boolean laterWave = false;
        for (int i = before; i < before + count; i++) {
            // Every shot of the pattern has +2 equal to 1. At least one shot has a +6 above 0,
            // which marks a later wave.
            assertEquals(1, shots[i * 7 + 2]);
            laterWave |= shots[i * 7 + 6] > 0;
        }
        assertTrue("fired in waves", laterWave);
        // initResources reloads the saved settings. The flag stays cleared, so the tutorial counts
        // as seen.
        leaveGame();
        BSC4Midlet.tutorialPending = true;
        ((BSC4Midlet) AALMidlet.instance).initResources();
        assertFalse("the saved setting keeps the tutorial seen", BSC4Midlet.tutorialPending);
    }

    /**
     * fleetHealth holds two ints per ship kind. The odd indices hold player 1's values, and their
     * sum is the computer's remaining health.
     */
    private static int computerFleetHealth() {
        int[] fleetHealth = (int[]) get("fleetHealth");
        int health = 0;
        for (int kind = 0; kind < 5; kind++) {
            health += fleetHealth[(kind << 1) + 1];
        }
        return health;
    }

    /**
     * effects holds 22 ints per slot. A nonzero +0 marks a live slot and +6 is its image number.
     */
    private static Condition effectShown(final int image) {
        return new Condition() {
            public boolean holds() {
                int[] effects = (int[]) get("effects");
                for (int i = 0; i < effects.length; i += 22) {
                    if (effects[i] != 0 && effects[i + 6] == image) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void replayShowsEffectsTheResultAndTheDamageAndCanBeSkipped() throws Exception {
        startGame(3, 4, 0);
        autoSetup(1);
        untilAiming(0);
        int health = computerFleetHealth();
        fireAt(findTarget(0, true));
        waitDialogReady();
        assertTrue(dialogText().startsWith("Hit! "));
        press(FIRE);
        waitUntil("the hit's effects", effectShown(41), 3000);
        // One hit lowers the computer's total health by one.
        assertEquals("the computer's fleet shows the hit", health - 1, computerFleetHealth());
        advanceUntil("the computer's turn", new Condition() {
            public boolean holds() {
                // turnState 4 is the computer's turn. Its shell effect, image 44, follows.
                return getInt("turnState") == 4;
            }
        });
        waitUntil("the computer's shell", effectShown(44), 5000);
        final int[] effects = (int[]) get("effects");
        // FIRE during the replay skips it, and every effect slot ends with +0 at 0.
        press(FIRE);
        for (int i = 0; i < effects.length; i += 22) {
            assertEquals("skipping ends every effect", 0, effects[i]);
        }
    }

    @Test
    public void inGameMenuGoesBackToTheGameOrLeavesIt() throws Exception {
        startGame(3, 4, 0);
        waitDialogReady();
        // Command 2 opens the in-game menu while the setup dialog is up.
        assertTrue(command(2));
        waitUntil("the menu", new Condition() {
            public boolean holds() {
                return current() != Platform.canvas;
            }
        }, 3000);
        int ticks = getInt("totalTicks");
        frames(5);
        // totalTicks stays unchanged across five frames while the menu is shown.
        assertEquals("the game waits behind the menu", ticks, getInt("totalTicks"));
        choose(0);
        assertSame(Platform.canvas, current());
        frames(3);
        assertTrue(getInt("totalTicks") > ticks);
        // Returning with item 0 resumes ticks, and the setup dialog is still open.
        assertTrue(dialogOpen());
        assertTrue(command(2));
        frames(3);
        // Item 1 leaves the game and frees it, leaving BoardGame.cells null.
        choose(1);
        assertTrue(current() instanceof List);
        assertNull("the game is freed", get("cells"));
    }

    @Test
    public void pauseAndResumeHoldTheGameWhereItWas() throws Exception {
        startGame(3, 4, 0);
        waitDialogReady();
        AALMidlet midlet = AALMidlet.instance;
        midlet.pauseApp();
        // Two frames pass before sampling so that the count is taken after any frame already
        // running.
        frames(2);
        int ticks = getInt("totalTicks");
        frames(10);
        assertEquals(ticks, getInt("totalTicks"));
        midlet.startApp();
        final int paused = ticks;
        waitUntil("the game to go on", new Condition() {
            public boolean holds() {
                return getInt("totalTicks") > paused;
            }
        }, 3000);
        // After startApp the game is still at setup step 1 with its dialog open.
        assertEquals(1, getInt("gameStep"));
        assertTrue(dialogOpen());
        // a stalled thread: the watchdog's event pauses and resumes on the next frame
        AALMidlet.dispatchEvent(5);
        assertTrue(AALMidlet.pendingResume);
        waitUntil("the resume", new Condition() {
            public boolean holds() {
                return !AALMidlet.pendingResume;
            }
        }, 3000);
        assertTrue(dialogOpen());
        waitDialogReady();
        press(FIRE);
        // A FIRE press after the resume still reaches the game and puts a ship in hand.
        waitSetupState(2);
    }

    @Test
    public void theStartScreenChangesEverySettingTheGameReads() throws Exception {
        BSC4Midlet.playMode = 3;
        BSC4Midlet.gameVariant = 4;
        BSC4Midlet.ruleSet = 0;
        BSC4Midlet.firstCharacter = 0;
        BSC4Midlet.secondCharacter = 0;
        // Item 1 sets playMode from 3 to 2, and item 2 sets the variant from 4 to 5. Item 3 steps
        // the rule set through 0, 7, 8, 9 and back to 0.
        choose(1);
        assertEquals(2, BSC4Midlet.playMode);
        choose(2);
        assertEquals(5, BSC4Midlet.gameVariant);
        choose(3);
        assertEquals(7, BSC4Midlet.ruleSet);
        choose(3);
        choose(3);
        assertEquals(9, BSC4Midlet.ruleSet);
        choose(3);
        assertEquals(0, BSC4Midlet.ruleSet);
        choose(4);
        assertEquals(1, BSC4Midlet.firstCharacter);
        // Item 5 steps the second character from 0 to 2 in two presses. Items 6 and 7 change the
        // key and touch effect settings.
        choose(5);
        choose(5);
        assertEquals(2, BSC4Midlet.secondCharacter);
        int keyEffects = BSC4Midlet.keyEffects;
        choose(6);
        assertTrue(keyEffects != BSC4Midlet.keyEffects);
        int touchEffects = BSC4Midlet.touchEffects;
        choose(7);
        assertTrue(touchEffects != BSC4Midlet.touchEffects);
        assertEquals("Rules: Standard", ((List) current()).getString(3));
        choose(0);
        waitUntil("both players' setup", new Condition() {
            public boolean holds() {
                return getInt("gameStep") == 1;
            }
        }, 3000);
        // Play mode 2 gives a person as the opponent. players[5] and players[15] hold the chosen
        // characters.
        assertEquals("a person for an opponent", 0, BSC4Midlet.opponentKind);
        int[] players = (int[]) get("players");
        assertEquals(1, players[5]);
        assertEquals(2, players[15]);
        leaveGame();
        // Presses each item again to put the settings back. Three more presses of item 4 take the
        // first character from 1 to 0, and two of item 5 take the second from 2 to 0, so each
        // steps through four values.
        choose(6);
        choose(7);
        choose(1);
        choose(2);
        choose(4);
        choose(4);
        choose(4);
        choose(5);
        choose(5);
        assertEquals(3, BSC4Midlet.playMode);
        assertEquals(0, BSC4Midlet.firstCharacter);
        assertEquals(0, BSC4Midlet.secondCharacter);
    }
}
