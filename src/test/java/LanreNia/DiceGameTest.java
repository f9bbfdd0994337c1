/*
 * Unit-tests DiceGame.RollDice on its own, checking the payout rules for every target sum from 2
 * to 12 and the clamp of a score at zero.
 */
package LanreNia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class DiceGameTest {

    @Test
    public void rollPaysByTheRules() {
        DiceGame game = new DiceGame(100, 1000);
        for (int sum = 2; sum <= 12; sum++) {
            for (int i = 0; i < 50; i++) {
                // the host passes the gamer's score, a client passes -1 and keeps its own
                game.score = 100;
                game.maxscore = 100;
                int result = game.RollDice(sum, 10, i % 2 == 0 ? 100 : -1);
                int roll = game.rescube1 + game.rescube2;
                assertEquals(roll, game.ResRoll);
                assertEquals(Math.max(100, game.score), game.maxscore);
                // With a bet of 10 from 100: hitting the named sum pays four times the bet (140,
                // result 1), landing on the same side of 7 pays the bet (110, result 2), and
                // anything else, including a roll of 7 when 7 was not named, loses it (90, result
                // 0).
                if (roll == sum) {
                    assertEquals(1, result);
                    assertEquals(140, game.score);
                } else if ((sum < 7 && roll < 7) || (sum > 7 && roll > 7)) {
                    assertEquals(2, result);
                    assertEquals(110, game.score);
                } else {
                    assertEquals(0, result);
                    assertEquals(90, game.score);
                }
            }
        }
    }

    @Test
    public void scoreThatReachesZeroEndsAtZero() {
        DiceGame game = new DiceGame(100, 1000);
        int result;
        // Betting 50 on 7 with 30 passed as the score loses on any roll but 7, which would take
        // the score to -20; the game then returns 99 and leaves the score at 0, and a lucky 7
        // simply rolls again.
        do {
            result = game.RollDice(7, 50, 30);
        } while (game.ResRoll == 7);
        assertEquals(99, result);
        assertEquals(0, game.score);
    }
}
