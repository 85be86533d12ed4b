import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseCanvas implements Runnable
{
	// --- Game engine vars ---
	private static byte[][] terrain = null;			// terrain code of every board cell
	private static byte[][] objectGrid = null;
	private static byte[][] markerGrid = null;
	private static boolean[] pathFlags = null;

	private static int pendingUnlocks = 0;
	private static byte stage = 0;
	private static byte minLevel = 1;
	private static byte minRound = 1;
	private static byte playerSide;
	private static byte round;
	private boolean gameOver;
	private static boolean soundOn;
	private static boolean battleAnimating;
	private static byte cursorIndex;

	// position of the text flying upward during a hit
	private static int textX;
	private static int textY;
	private static int textTopY;

	private static int attackerFrame;
	private static int defenderFrame;
	private static byte attacker;
	private static byte defender;
	private static String hitText;
	private static byte gameMode;
	private static boolean roundWon;

	// --- Animation variables ---
	private static short[] hitFrames;
	private static short[][] attackFramesHigh;
	private static short[][] attackFramesLow;
	private static byte frameIndex;
	private static boolean hitPhase;
	private static boolean attackPhase;
	private static boolean moving;
	private static boolean gameWon;
	private static int effectIndex;
	private static SoundPlayer musicPlayer;
	private static SoundPlayer losePlayer;
	private static SoundPlayer winPlayer;

	//--- Image variables ---
	private Image[] unitImages;			// unit sprites
	private Image attackImage;
	private Image hitImage;
	private Image grassImage;
	private Image lightImage;

	private static int hitStage;
	private static int phaseStartTick;
	private static int highlightStartTick;


	/**
	 * Paint the battle between attacker and defender
	 */
	private void drawBattle(Graphics g)
	{
		// animation needed?
		if(battleAnimating)
		{
			moving = false;

			// paint game field
			drawWorld(g);
			paintStatusBar(g);

			// For a defender that is not flipped, the move highlight is shown for 44 ticks from
			// highlightStartTick before the battle scene is drawn. A flipped defender goes
			// straight to the battle.
			if(!getUnit(defender).flipped)
			{
				drawMoveHighlight(g, attacker, defender);

				// update status bar
				paintStatusBar(g);

				// keep showing the highlight for a while before the battle starts
				if(highlightStartTick + 44 > super.tick)
					return;
			}

			// light band behind the battle
			for(int x = -25; x <= 252; x += 76)
				g.drawImage(lightImage, x - super.tick % 2 / 1 * 38, 72, 20);

			// This is the height at which the flying hit text stops rising.
			textTopY = 0;

			byte leftFrame;
			byte rightFrame;
			byte leftUnit;
			byte rightUnit;

			// The attacker is drawn on the left unless it is flipped, so the two 32x32 cells at
			// x=15 and x=129 always hold one unit each, whichever side attacked.
			if(!getUnit(attacker).flipped)
			{
				leftFrame = (byte)attackerFrame;
				rightFrame = (byte)defenderFrame;
				leftUnit = attacker;
				rightUnit = defender;
			} else
			{
				leftFrame = (byte)defenderFrame;
				rightFrame = (byte)attackerFrame;
				leftUnit = defender;
				rightUnit = attacker;
			}

			// defending units use their defence frame
			if(getUnit(attacker).defending)
			{
				switch(getUnit(attacker).type)
				{
					case 9:
						leftFrame = 7;
						attackerFrame = 7;
						break;

					case 12:
						leftFrame = 10;
						attackerFrame = 10;
						break;

					case 13:
						leftFrame = 1;
						attackerFrame = 1;
						break;

					case 14:
						leftFrame = 3;
						attackerFrame = 3;
						break;

					case 15:
						leftFrame = 5;
						attackerFrame = 5;
						break;

					case 20:
						leftFrame = 18;
						attackerFrame = 18;
						break;

					case 23:
						leftFrame = 21;
						attackerFrame = 21;
						break;

					case 26:
						leftFrame = 24;
						attackerFrame = 24;
						break;

					case 29:
						leftFrame = 27;
						attackerFrame = 27;
						break;

					case 32:
						leftFrame = 30;
						attackerFrame = 30;
						break;

					default:
						break;
				}

			} else
			if(getUnit(defender).defending)
			{
				switch(getUnit(defender).type)
				{
					case 9:
						leftFrame = 7;
						defenderFrame = 7;
						break;

					case 12:
						leftFrame = 10;
						defenderFrame = 10;
						break;

					case 13:
						leftFrame = 1;
						defenderFrame = 1;
						break;

					case 14:
						leftFrame = 3;
						defenderFrame = 3;
						break;

					case 15:
						leftFrame = 5;
						defenderFrame = 5;
						break;

					case 20:
						leftFrame = 18;
						defenderFrame = 18;
						break;

					case 23:
						leftFrame = 21;
						defenderFrame = 21;
						break;

					case 26:
						leftFrame = 24;
						defenderFrame = 24;
						break;

					case 29:
						leftFrame = 27;
						defenderFrame = 27;
						break;

					case 32:
						leftFrame = 30;
						defenderFrame = 30;
						break;

					default:
						break;
				}
			}

			// grass under the left unit (terrain codes 48 and 49)
			if((terrain[getUnit(leftUnit).level][getUnit(leftUnit).slot] == 48 || terrain[getUnit(leftUnit).level][getUnit(leftUnit).slot] == 49) && !isNeutralPiece(leftUnit))
			{
				g.setClip(15, 88, 32, 32);
				// The two offsets pick this terrain code's tile out of grassImage inside the 32x32
				// clip.
				g.drawImage(grassImage, 15 - getRowOffset(terrain[getUnit(leftUnit).level][getUnit(leftUnit).slot]), 88 - tileToPixel(terrain[getUnit(leftUnit).level][getUnit(leftUnit).slot]), 20);
			}

			// left unit sprite
			if(!getUnit(attacker).defending && !getUnit(defender).defending)
			{
				g.setClip(15, 88, 32, 32);
				// When the tick is a multiple of the frame's delay, the sprite advances to its
				// next offset; otherwise the current offset is held. Every frameDelays entry used
				// here must be nonzero, or the modulo throws.
				if(super.tick % Unit.frameDelays[leftFrame] == 0)
					g.drawImage(unitImages[leftFrame], 15 - Unit.nextFrameOffset(leftFrame, true), 88, 20);
				else
					g.drawImage(unitImages[leftFrame], 15 - Unit.frameOffset(true), 88, 20);

			} else
			{
				g.setClip(15, 88, 32, 32);
				if(super.tick % Unit.frameDelays[leftFrame] == 0)
					g.drawImage(unitImages[leftFrame], 15 - Unit.nextFrameOffset(leftFrame, true), 88, 20);
				else
					g.drawImage(unitImages[leftFrame], 15 - Unit.frameOffset(true), 88, 20);
			}

			// grass under the right unit
			g.setClip(129, 88, 32, 32);
			if((terrain[getUnit(rightUnit).level][getUnit(rightUnit).slot] == 48 || terrain[getUnit(rightUnit).level][getUnit(rightUnit).slot] == 49) && !isNeutralPiece(rightUnit))
				g.drawImage(grassImage, 129 - getRowOffset(terrain[getUnit(rightUnit).level][getUnit(rightUnit).slot]), 88 - tileToPixel(terrain[getUnit(rightUnit).level][getUnit(rightUnit).slot]), 20);

			// right unit sprite (frame 17 has no sprite, the defender's terrain is drawn instead)
			g.setClip(129, 88, 32, 32);
			// Frame 17 has no unit sprite, so the defender's terrain tile fills the cell instead.
			if(rightFrame == 17)
				g.drawImage(grassImage, 129 - getRowOffset(terrain[getUnit(defender).level][getUnit(defender).slot]), 88 - tileToPixel(terrain[getUnit(defender).level][getUnit(defender).slot]), 20);
			else
			{
				if(super.tick % Unit.frameDelays[rightFrame] == 0)
					g.drawImage(unitImages[rightFrame], 129 - Unit.nextFrameOffset(rightFrame, false), 88, 20);
				else
					g.drawImage(unitImages[rightFrame], 129 - Unit.frameOffset(false), 88, 20);
			}

			// --------------------------------------------------------
			// attack effect, launched from the side of the attacker
			if(leftFrame == attackerFrame && attackPhase)
			{
				// frameIndex is shared by the attack and hit phases and is reset to 0 at each
				// handover. Frames 1–16 use the low table and frames 17–36 use the high table,
				// indexed by effectIndex. A frame outside both ranges draws no attack effect, and
				// attackPhase stays set.
				if(inRange(attackerFrame, 1, 16) && frameIndex < attackFramesLow[effectIndex].length)
				{
					g.setClip(53, 88, 32, 32);
					g.drawImage(attackImage, 53 - attackFramesLow[effectIndex][frameIndex++], 88, 20);
					if(frameIndex >= attackFramesLow[effectIndex].length)
					{
						attackPhase = false;
						frameIndex = 0;
						hitPhase = true;
					}
				} else
				if(inRange(attackerFrame, 17, 36) && frameIndex < attackFramesHigh[effectIndex].length)
				{
					g.setClip(53, 88, 32, 32);
					// The high table on the left side shifts the strip an extra 128 px. Both
					// tables on the right side shift it 64 px.
					g.drawImage(attackImage, 53 - attackFramesHigh[effectIndex][frameIndex++] - 128, 88, 20);
					if(frameIndex >= attackFramesHigh[effectIndex].length)
					{
						attackPhase = false;
						frameIndex = 0;
						hitPhase = true;
					}
				}
			}
			else
			if(rightFrame == attackerFrame && attackPhase)
			{
				if(inRange(attackerFrame, 1, 16) && frameIndex < attackFramesLow[effectIndex].length)
				{
					g.setClip(91, 88, 32, 32);
					g.drawImage(attackImage, 91 - attackFramesLow[effectIndex][frameIndex++] - 64, 88, 20);
					if(frameIndex >= attackFramesLow[effectIndex].length)
					{
						attackPhase = false;
						frameIndex = 0;
						hitPhase = true;
					}
				} else
				if(inRange(attackerFrame, 17, 36) && frameIndex < attackFramesHigh[effectIndex].length)
				{
					g.setClip(91, 88, 32, 32);
					g.drawImage(attackImage, 91 - attackFramesHigh[effectIndex][frameIndex++] - 64, 88, 20);
					if(frameIndex >= attackFramesHigh[effectIndex].length)
					{
						attackPhase = false;
						frameIndex = 0;
						hitPhase = true;
					}
				}
			}

			// --------------------------------------------------------
			// hit effect on the right cell
			if(leftFrame == attackerFrame && hitPhase)
			{
				textX = 91;

				// The hit plays three times, once per hitStage: centred on the cell, then 16 px to
				// its left, then 16 px to its right. hitStage 3 ends the animation.
				if(hitFrames.length > frameIndex && hitStage == 0)
				{
					g.setClip(129, 88, 32, 32);
					g.drawImage(hitImage, 129 - hitFrames[frameIndex++], 88, 20);
				} else
				if(hitFrames.length > frameIndex && hitStage == 1)
				{
					g.setClip(113, 88, 32, 32);
					g.drawImage(hitImage, 113 - hitFrames[frameIndex++], 88, 20);
				} else
				if(hitFrames.length > frameIndex && hitStage == 2)
				{
					g.setClip(145, 88, 32, 32);
					g.drawImage(hitImage, 145 - hitFrames[frameIndex++], 88, 20);
					// This is refreshed on every stage-2 frame, so the 22-tick hold below counts
					// from the last hit frame.
					phaseStartTick = super.tick;
				}

				// draw text flying upward
				if(hitText != null && textY > textTopY)
				{
					g.setClip(0, 0, 176, 208);
					g.setFont(super.font);
					if(super.tick % 2 == 0)
						g.setColor(12357140);
					else
						g.setColor(7932171);
					// The post-decrement lifts the text 1 px per frame until it reaches textTopY
					// (0). The colour swaps every tick, which makes it flicker.
					drawText(hitText, textX, textY--, 176, 208, 0, true, 20);
				}

				// animation finished?
				if(hitFrames.length <= frameIndex)
				{
					frameIndex = 0;
					hitStage++;
				}

				if(hitStage != 3)
					return;

				// This runs on every frame of the hold, so the last draw decides the effect row
				// for the next battle. The value must stay a valid row of attackFramesLow and
				// attackFramesHigh.
				effectIndex = random(5);

				// keep the result on screen for a while
				if(super.tick <= phaseStartTick + 22)
					return;

				hitStage = 0;
				frameIndex = 0;
				super.state = 41;

				// grass under the defender is cleared
				if(terrain[getUnit(defender).level][getUnit(defender).slot] == 48 || terrain[getUnit(defender).level][getUnit(defender).slot] == 49)
					terrain[getUnit(defender).level][getUnit(defender).slot] = 0;
			} else
			// hit effect on the left cell
			if(rightFrame == attackerFrame && hitPhase)
			{
				textX = 53;

				if(hitFrames.length > frameIndex && hitStage == 0)
				{
					g.setClip(15, 88, 32, 32);
					g.drawImage(hitImage, 15 - hitFrames[frameIndex++], 88, 20);
				} else
				if(hitFrames.length > frameIndex && hitStage == 1)
				{
					g.setClip(-1, 88, 32, 32);
					g.drawImage(hitImage, -1 - hitFrames[frameIndex++], 88, 20);
				} else
				if(hitFrames.length > frameIndex && hitStage == 2)
				{
					g.setClip(31, 88, 32, 32);
					g.drawImage(hitImage, 31 - hitFrames[frameIndex++], 88, 20);
					phaseStartTick = super.tick;
				}

				// draw text flying upward
				if(hitText != null && textY > textTopY)
				{
					g.setClip(0, 0, 176, 208);
					g.setFont(super.font);
					if(super.tick % 2 == 0)
						g.setColor(12357140);
					else
						g.setColor(7932171);
					drawText(hitText, textX, textY--, 176, 208, 0, true, 20);
				}

				// animation finished?
				if(hitFrames.length <= frameIndex)
				{
					frameIndex = 0;
					hitStage++;
				}

				if(hitStage != 3)
					return;

				effectIndex = random(5);

				// keep the result on screen for a while
				if(super.tick <= phaseStartTick + 22)
					return;

				resetBattleState();
				super.state = 41;

				// grass under the defender is cleared
				if((terrain[getUnit(defender).level][getUnit(defender).slot] == 48 || terrain[getUnit(defender).level][getUnit(defender).slot] == 49) && !isNeutralPiece(defender))
					terrain[getUnit(defender).level][getUnit(defender).slot] = 0;
			}

		} else
		{
			// grass under the defender is cleared
			if((terrain[getUnit(defender).level][getUnit(defender).slot] == 48 || terrain[getUnit(defender).level][getUnit(defender).slot] == 49) && !isNeutralPiece(defender))
				terrain[getUnit(defender).level][getUnit(defender).slot] = 0;

			moving = false;

			// set in game mode back again
			resetBattleState();
			super.state = 41;
		}
	}


	/*
	 * Paint round score board
	 */
	private void drawRoundResult(Graphics g)
	{
		drawWorld(g);
		paintStatusBar(g);

		// The full-screen clip undoes any cell clip set earlier, so the light band can cover the
		// whole width.
		g.setClip(0, 0, 176, 208);
		// paint mid lightning effect
		for(int x = -25; x <= 252; x += 76)
			g.drawImage(lightImage, x - super.tick % 2 / 1 * 38, 72, 20);

		String s1 = null;
		String s2 = null;
		String s3 = null;

		if(gameMode <= 1)
		{
			s1 = super.texts[44];
			s2 = super.texts[21] + " " + round;
			s3 = super.texts[99];
		} else
		if(gameMode == 2)
		{
			// In this mode a lost round shows the previous round number. For example, losing at
			// round 3 shows round 2.
			int shownRound = roundWon ? round : round - 1;
			s1 = super.texts[44];
			s2 = super.texts[21] + " " + shownRound;
			if(roundWon)
				s3 = super.texts[143];
			else
				s3 = super.texts[144];
			s3 = s3 + " " + super.texts[145];
		} else
		if(gameMode == 3)
		{
			s1 = super.texts[44];
			s2 = super.texts[21] + " " + round;

			// A win for side 0 and a loss for side 1 both show text 143. Only sides 0 and 1 select
			// a text.
			if(roundWon && playerSide == 0)
				s3 = super.texts[143];
			else
			if(!roundWon && playerSide == 0)
				s3 = super.texts[144];
			else
			if(roundWon && playerSide == 1)
				s3 = super.texts[144];
			else
			if(!roundWon && playerSide == 1)
				s3 = super.texts[143];
			s3 = s3 + " " + super.texts[145];
		}

		// At game over, the round and result lines are replaced by the stage and the final win or
		// lose text.
		if(gameOver)
		{
			s2 = super.texts[44] + " " + stage;
			if(gameWon)
				s3 = super.texts[27];
			else
				s3 = super.texts[141];
		}

		g.setColor(0x000000);

		// Round 1 shows three 22-tick panels: heading, round, result. Later rounds show two.
		// Because the comparisons are strict, nothing is drawn on the exact boundary ticks (+22,
		// +44).
		if(round == 1)
		{
			if(super.tick < phaseStartTick + 22)
			{
				String s4;
				// Only modes up to 1 append the stage number. Other modes show text 146 alone.
				if(gameMode <= 1)
					s4 = Integer.toString(stage);
				else
				{
					s1 = super.texts[146];
					s4 = "";
				}
				applyFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(s1.toUpperCase() + " " + s4.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			if(super.tick > phaseStartTick + 22 && super.tick < phaseStartTick + 44)
			{
				applyFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(s2.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			if(super.tick > phaseStartTick + 44 && super.tick < phaseStartTick + 66)
			{
				applyFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(s3.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			if(super.tick <= phaseStartTick + 66)
				return;

			if(gameMode <= 1)
			{
				if(gameOver)
				{
					// From round 1, the unlock screen is shown only after a won game. In later
					// rounds below, pending unlocks alone lead to it.
					if(pendingUnlocks > 0 && (gameMode == -2 || gameMode == 1) && gameWon)
						super.state = 74;
					else
					{
						clearState();
						super.state = 3;
					}

					// play sound
					if(soundOn)
					{
						// Music is stopped before the win or lose sound starts, and any player may
						// be missing.
						if(musicPlayer != null)
							musicPlayer.stop();

						if(gameWon)
						{
							if(winPlayer != null)
								winPlayer.play();
						} else
						{
							if(losePlayer != null)
								losePlayer.play();
						}
					}
				} else
				{
					super.state = 2;
				}
			} else
			{
				// In the other modes the timer is re-initialised before the next round starts or
				// the game ends.
				initTimerForMode();
				if(gameOver)
				{
					super.state = 44;
					clearState();
				} else
				{
					super.state = 2;
				}
			}

		} else
		{
			if(super.tick < phaseStartTick + 22)
			{
				applyFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(s2.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			if(super.tick > phaseStartTick + 22)
			{
				applyFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(s3.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			if(super.tick <= phaseStartTick + 66)
				return;

			if(gameMode <= 1)
			{
				if(gameOver)
				{
					if(pendingUnlocks > 0 && (gameMode == -2 || gameMode == 1))
					{
						super.state = 74;
					} else
					{
						clearState();
						super.state = 3;
					}

					// play sound
					if(soundOn)
					{
						if(musicPlayer != null)
							musicPlayer.stop();

						if(gameWon)
						{
							if(winPlayer != null)
								winPlayer.play();
						} else
						{
							if(losePlayer != null)
								losePlayer.play();
						}
					}
				} else
				{
					super.state = 2;
				}
			} else
			{
				initTimerForMode();
				if(gameOver)
				{
					super.state = 44;
					clearState();
				} else
				{
					super.state = 2;
				}
			}
		}
	}

	/**
	 * Paint round start banner
	 */
	private void drawRoundStart(Graphics g)
	{
		drawWorld(g);
		paintStatusBar(g);

		g.setClip(0, 0, 176, 208);
		// paint mid lightning effect
		for(int x = -25; x <= 252; x += 76)
			g.drawImage(lightImage, x - super.tick % 2 / 1 * 38, 72, 20);

		g.setColor(0x000000);

		// The start banner stays for 22 ticks before play resumes. The tick at exactly +22 draws
		// the scene without the banner.
		if(super.tick < phaseStartTick + 22)
		{
			applyFont(super.font, false);
			g.setClip(0, 0, 176, 208);
			drawText(super.texts[98].toUpperCase(), 88, 91, 176, 208, 0, false, 17);
		}

		if(super.tick > phaseStartTick + 22)
			super.state = 2;
	}
}
