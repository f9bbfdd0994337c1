/*
 * Keeps one player's score and rolls two six-sided dice against a predicted sum and a bet,
 * changing the score by the outcome. RollDice is the single entry point and leaves rescube1,
 * rescube2 and ResRoll for callers to read.
 */
package LanreNia;

import java.time.LocalDateTime;
import java.util.Random;

public class DiceGame {
	
	public LocalDateTime timestart;
	public int score;
	public int maxscore;
	public Cube cube1 = new Cube();
	public Cube cube2 = new Cube();
	
	public int ResRoll; //total roll
	public int rescube1;
	public int rescube2;
	
	public DiceGame (int Score, int Maxscore){
		score = Score;
		maxscore = Maxscore;
		timestart = LocalDateTime.now();
	}
	
	public class Cube {
		private int rollResult = 0;
		
		public int Roll() {
			Random rnd = new Random();
			rollResult = rnd.nextInt(6) + 1;
			return rollResult;
		}

	}
	
	/**
	 * A gamerScore of zero or less keeps the current score. An exact sum pays 4 times the bet and
	 * returns 1. Both on the same side of 7 pays the bet and returns 2, so a prediction of 7 wins
	 * only when exact. Otherwise the bet is lost: it returns 99 when the score hits zero, else 0.
	 * Example: predicting 8 and rolling 5+4=9 adds the bet.
	 */
	public int RollDice(int sum, int betSize, int gamerScore) {
		
		if (gamerScore>0) score=gamerScore;
		
		rescube1 = cube1.Roll();
        rescube2 = cube2.Roll();
        ResRoll = rescube1 + rescube2;
        
        if (sum == ResRoll) {
        	score += betSize*4;
        	if ( score > maxscore ) maxscore = score;
        	return 1;
        }
        else if (  (sum<7) && (ResRoll<7) ) {
        	score += betSize;
        	if ( score > maxscore ) maxscore = score;
        	return 2;
        }
        else if (  (sum>7) && (ResRoll>7) ) {
        	score += betSize;
        	if ( score > maxscore ) maxscore = score;
        	return 2;
        }
        else {
        	score -= betSize;
        	if (score <= 0) {
        		score = 0;
        		return 99;
        	}
        }
		return 0;
	}
	
}
