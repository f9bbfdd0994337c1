/*
 * Holds one player's state for a dice game: name, score, bet, the two dice results and their sum,
 * and whether the player has rolled. Fields are plain storage with getters and setters; name,
 * Score, res1 and res2 are also public and are read directly elsewhere, as the tests read res1.
 */
package LanreNia;

public class Gamer {

    public String name;
    public int Score;
    public int res1;
    public int res2;
    private int bet;
    private int rollsumm;
    private boolean is_roll = false;

    public Gamer(int id, String name, int bet, int score) {
        this.name = name;
        this.bet = bet;
        this.Score = score;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return Score;
    }

    public void setScore(int score) {
        Score = score;
    }

    public void setRes1(int res1) {
        this.res1 = res1;
    }

    public void setRes2(int res2) {
        this.res2 = res2;
    }

    public int getBet() {
        return bet;
    }

    public void setBet(int bet) {
        this.bet = bet;
    }

    public int getRollsumm() {
        return rollsumm;
    }

    public void setRollsumm(int rollsumm) {
        this.rollsumm = rollsumm;
    }

    public void set_Is_roll(boolean is_roll) {
        this.is_roll = is_roll;
    }

    public boolean is_Roll() {
        return is_roll;
    }
}
