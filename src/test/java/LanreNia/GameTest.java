/*
 * Drives the real controllers end to end while keeping every window change on the FX thread. Work
 * that touches a window goes through fx, which queues it on the FX thread and waits for its
 * result. Anything that opens a modal window is fired through later so the test thread is not
 * blocked, and waitFor polls until the expected window, alert or game state appears. The watch
 * listeners collect any property changed from another thread into offFxThread, which is checked
 * after each game is set up and after each game ends. The roots and controllers are shared static
 * state that the later tests build on.
 */
package LanreNia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two main windows in one JVM, driven through their menus, dialogs and buttons: one hosts a game on
 * port 3443, the other joins it on localhost. The tests run in order, each going on from the last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GameTest {

    /**
     * Set once in openWindows on the FX thread; each test reaches the windows through the roots
     * and the game objects through the controllers.
     */
    private static Parent hostRoot;
    private static Parent guestRoot;
    private static Controller host;
    private static Controller guest;
    // What a background thread changed on a window; JavaFX wants every change on its own thread.
    private static final List<String> offFxThread = new CopyOnWriteArrayList<String>();

    @BeforeAll
    public static void openWindows() throws Exception {
        Platform.startup(() -> { });
        // The toolkit is started without an Application, so implicit exit is turned off to keep
        // the FX thread alive when dialogs and alerts close.
        Platform.setImplicitExit(false);
        // Loading the FXML and showing stages must happen on the FX thread, so the whole setup
        // runs inside fx and the test thread waits for it.
        fx(() -> {
            FXMLLoader loader = new FXMLLoader(Controller.class.getResource("Main.fxml"));
            hostRoot = loader.load();
            host = loader.getController();
            loader = new FXMLLoader(Controller.class.getResource("Main.fxml"));
            guestRoot = loader.load();
            guest = loader.getController();
            // Both windows get the same watchers: chat text, score label, START button, the two
            // game menu items and the scores text in the 3D scene.
            for (Parent root : new Parent[] {hostRoot, guestRoot}) {
                Stage stage = new Stage();
                stage.setScene(new Scene(root));
                stage.show();
                watch(((TextArea) root.lookup("#ta_chat")).textProperty(), ((Label) root.lookup("#scorenum")).textProperty(),
                        root.lookup("#btstart").disableProperty(), item(root, "mNewGame").disableProperty(),
                        item(root, "miConnect").disableProperty(), scoresText(root).textProperty());
            }
            return null;
        });
    }

    @AfterAll
    public static void closeGame() {
        // Stops a server still registered in ServerSingleton, as when a test fails before its game
        // ends.
        if (ServerSingleton.getInstance() != null) {
            ServerSingleton.getInstance().Destroy();
        }
    }

    @Test
    @Order(1)
    public void mainWindowOpensWithFontDiceAndScores() {
        // The score label must be using the seven-segment DSEG7 font family.
        assertTrue(((Label) hostRoot.lookup("#scorenum")).getFont().getFamily().startsWith("DSEG7"));
        // The 3D scene root holds two dice groups of four meshes each, all fully opaque, followed
        // by a Text at index 2 that scoresText relies on.
        Group scene3d = (Group) ((SubScene) hostRoot.lookup("#subScene3d")).getRoot();
        assertEquals(3, scene3d.getChildren().size());
        for (int i = 0; i < 2; i++) {
            Group dice = (Group) scene3d.getChildren().get(i);
            assertEquals(4, dice.getChildren().size());
            for (Node mesh : dice.getChildren()) {
                assertEquals(1.0, ((PhongMaterial) ((MeshView) mesh).getMaterial()).getDiffuseColor().getOpacity());
            }
        }
        assertTrue(scene3d.getChildren().get(2) instanceof Text);
        // START stays disabled until a game is running.
        assertTrue(hostRoot.lookup("#btstart").isDisabled());
    }

    @Test
    @Order(2)
    public void rulesWindowClosesOnItsButton() throws Exception {
        later(item(hostRoot, "miRules"));
        Stage rules = window("Правила игры");
        // fire returns once the button handler has run, so the window is already closed when
        // isShowing is checked.
        fire(rules.getScene().lookup("#btclose"));
        assertFalse(rules.isShowing());
    }

    @Test
    @Order(3)
    public void aboutShowsItsAlert() throws Exception {
        later(item(hostRoot, "miAbout"));
        // The About alert is found by its content text and closed with OK.
        closeAlert("Сетевая игра 'Кости'");
    }

    @Test
    @Order(4)
    public void connectRejectsEmptyNameAndHostWithNoGame() throws Exception {
        later(item(guestRoot, "miConnect"));
        Stage dialog = window("Подключение к серверу");
        Scene scene = dialog.getScene();
        setText(scene.lookup("#tfipadr"), "localhost");
        // A name made only of a space is rejected with the same empty-name alert.
        setText(scene.lookup("#etgName"), " ");
        rejects(scene.lookup("#connButton"), "не может быть пустым");
        setText(scene.lookup("#etgName"), "guest");
        // No server is listening yet, so a well-formed request fails with a connection alert.
        rejects(scene.lookup("#connButton"), "Не удалось связаться с сервером");
        fx(() -> {
            dialog.close();
            return null;
        });
        // A failed connection leaves no ClientSingleton behind and keeps Connect enabled.
        assertNull(ClientSingleton.getInstance());
        assertFalse(item(guestRoot, "miConnect").isDisable());
    }

    @Test
    @Order(5)
    public void newGameChecksItsFieldsThenHostsTheGuest() throws Exception {
        later(item(hostRoot, "mNewGame"));
        Scene scene = window("Новая игра").getScene();
        // Three invalid settings in turn: an empty nickname, a win score not above the start score
        // (100 and 100), and a start score of 0.
        setText(scene.lookup("#tfNickName"), "");
        rejects(scene.lookup("#sgButton"), "не может быть пустым");
        setText(scene.lookup("#tfNickName"), "host");
        setText(scene.lookup("#tfWinScore"), "100");
        setText(scene.lookup("#tfBeginScore"), "100");
        rejects(scene.lookup("#sgButton"), "должно быть больше стартовых очков");
        setText(scene.lookup("#tfBeginScore"), "0");
        rejects(scene.lookup("#sgButton"), "Укажите правильное количество");
        // Rejected settings must not start a server.
        assertNull(ServerSingleton.getInstance());

        hostAndJoin(scene, "1000", "100");
        assertEquals("100", ((Label) hostRoot.lookup("#scorenum")).getText());
        // The host's controller keeps its server in server1, and Gamers lists players in join
        // order: the host at index 0, the guest at 1.
        ServerSingleton server = host.server1;
        assertEquals("host", server.Gamers.get(0).getName());
        assertEquals("guest", server.Gamers.get(1).getName());
        assertEquals(1000, server.MaxScore);
        // The guest's own DiceGame receives the start score of 100 and the win score of 1000.
        assertEquals(100, guest.client1.diceGame.score);
        assertEquals(1000, guest.client1.diceGame.maxscore);
        assertTrue(item(hostRoot, "mNewGame").isDisable());
        assertTrue(item(guestRoot, "miConnect").isDisable());
    }

    @Test
    @Order(6)
    public void hostRollIsScoredAndSentToTheGuest() throws Exception {
        roll(hostRoot, "10");
        ServerSingleton server = host.server1;
        int score = server.Gamers.get(0).getScore();
        // From 100 with a bet of 10 the only outcomes are a loss (90), a same-side win (110) or an
        // exact hit (140).
        assertTrue(score == 90 || score == 110 || score == 140);
        assertEquals(String.valueOf(score), ((Label) hostRoot.lookup("#scorenum")).getText());
        // The guest learns the host's roll three ways: a score line in its text buffer, the scores
        // string and the same two dice faces.
        waitFor("the guest's dice and scores", () -> guest.client1.textBuffer.contains("НОВЫЙ СЧЕТ ИГРОКА host - " + score)
                && guest.client1.GamersScoreStr.contains("host: " + score)
                && guest.client1.getRes1() == server.diceGame.rescube1
                && guest.client1.getRes2() == server.diceGame.rescube2);
        // After the host rolls, START enables on the guest's window.
        waitForStart(guestRoot);
    }

    @Test
    @Order(7)
    public void guestRollLandsOnTheHostAndComesBack() throws Exception {
        // The guest's roll is scored on its own DiceGame and then reported to the host.
        roll(guestRoot, "10");
        int score = guest.client1.diceGame.score;
        assertEquals(String.valueOf(score), ((Label) guestRoot.lookup("#scorenum")).getText());
        // The host records the guest's score and die faces on the Gamer at index 1.
        waitFor("the host's copy of the guest's roll", () -> host.server1.textBuffer.contains("СЧЕТ ИГРОКА - " + score));
        assertEquals(score, host.server1.Gamers.get(1).getScore());
        assertEquals(guest.client1.diceGame.rescube1, host.server1.Gamers.get(1).res1);
        Text scores = scoresText(guestRoot);
        waitFor("the scores text on the guest", () -> scores.getText().contains("guest: " + score));
        // After the guest rolls, START enables on the host's window again.
        waitForStart(hostRoot);
    }

    @Test
    @Order(8)
    public void chatLinesReachBothWindows() throws Exception {
        // A chat line is sent by pressing Enter in tf_chat; both windows must then show each line
        // prefixed by its sender's name.
        chat(hostRoot, "привет от хоста");
        chat(guestRoot, "привет от гостя");
        for (Parent root : new Parent[] {hostRoot, guestRoot}) {
            TextArea area = (TextArea) root.lookup("#ta_chat");
            waitFor("both chat lines", () -> area.getText().contains("host: привет от хоста")
                    && area.getText().contains("guest: привет от гостя"));
        }
    }

    @Test
    @Order(9)
    public void guestReachingWinScoreIsNamedTheWinner() throws Exception {
        // The host rolls first so that START passes to the guest.
        roll(hostRoot, "0");
        waitForStart(guestRoot);
        // The guest's score is set straight to the win score of 1000 from test 5 before its roll.
        guest.client1.diceGame.score = 1000;
        roll(guestRoot, "0");
        waitForGameEnd("guest");
    }

    @Test
    @Order(10)
    public void hostReachingWinScoreWinsAtTheEndOfTheRound() throws Exception {
        later(item(hostRoot, "mNewGame"));
        // A fresh game with a win score of 110 and a start score of 50, so the host can be pushed
        // to the win score directly.
        hostAndJoin(window("Новая игра").getScene(), "110", "50");
        // The guest's score label shows the new start score of 50 once the new game has reached
        // it.
        waitFor("the start score on the guest", () -> ((Label) guestRoot.lookup("#scorenum")).getText().equals("50"));
        // The host is already at the win score when it rolls, yet the end is only expected after
        // the guest's roll.
        host.server1.Gamers.get(0).setScore(110);
        roll(hostRoot, "0");
        waitForStart(guestRoot);
        roll(guestRoot, "0");
        waitForGameEnd("host");
    }

    @Test
    @Order(11)
    public void guestLeavesTheGameWhenTheHostStops() throws Exception {
        later(item(hostRoot, "mNewGame"));
        hostAndJoin(window("Новая игра").getScene(), "1000", "100");
        // Stopping the server must drop the guest: its ClientSingleton becomes null and Connect
        // enables again.
        host.server1.Destroy();
        waitFor("the guest's menus", () -> ClientSingleton.getInstance() == null && !item(guestRoot, "miConnect").isDisable());
    }

    // The host's dialog starts the server, the guest joins through its own dialog, and the host runs the game.
    private void hostAndJoin(Scene scene, String winScore, String beginScore) throws Exception {
        setText(scene.lookup("#tfNickName"), "host");
        setText(scene.lookup("#tfWinScore"), winScore);
        setText(scene.lookup("#tfBeginScore"), beginScore);
        TextArea gamers = (TextArea) scene.lookup("#taGamers");
        // The gamers list and Run button are watched too, since server events update them.
        watch(gamers.textProperty(), scene.lookup("#btRunGame").disableProperty());
        fire(scene.lookup("#sgButton"));
        // The host appears as gamer 1 once its server has started.
        waitFor("the host in the gamers list", () -> gamers.getText().contains("1: host"));
        later(item(guestRoot, "miConnect"));
        Stage connect = window("Подключение к серверу");
        setText(connect.getScene().lookup("#etgName"), "guest");
        setText(connect.getScene().lookup("#tfipadr"), "localhost");
        fire(connect.getScene().lookup("#connButton"));
        // fire is synchronous, so a successful connect has already closed its dialog when it
        // returns.
        assertFalse(connect.isShowing());
        // Run enables only once a second gamer has joined, listed as gamer 2.
        waitFor("the run button", () -> !scene.lookup("#btRunGame").isDisabled());
        assertTrue(gamers.getText().contains("2: guest"));
        fire(scene.lookup("#btRunGame"));
        // The host has the first turn, so START enables on its window.
        waitForStart(hostRoot);
        assertTrue(offFxThread.isEmpty(), "changed off the FX thread: " + offFxThread);
    }

    private void waitForGameEnd(String winner) throws Exception {
        // The end line carries CRLF; the guest's buffer must end with it, making it the last line
        // received.
        String line = "ИГРА ОКОНЧЕНА, ПОБЕДИТЕЛЬ - " + winner + "\r\n";
        // Ending a game releases both sides: the guest drops its client and re-enables Connect,
        // and the host re-enables New Game.
        waitFor("the end of the game on both copies", () -> guest.client1.textBuffer.endsWith(line)
                && ClientSingleton.getInstance() == null
                && !item(guestRoot, "miConnect").isDisable() && !item(hostRoot, "mNewGame").isDisable());
        assertTrue(host.server1.textBuffer.contains(line));
        // START on the host is disabled again after the game ends.
        assertTrue(hostRoot.lookup("#btstart").isDisabled());
        assertTrue(offFxThread.isEmpty(), "changed off the FX thread: " + offFxThread);
    }

    private static void watch(ObservableValue<?>... values) {
        for (ObservableValue<?> value : values) {
            // The listener records a property's description whenever it changes on any thread but
            // the FX thread.
            value.addListener((changed, was, now) -> {
                if (!Platform.isFxApplicationThread()) {
                    offFxThread.add(String.valueOf(changed));
                }
            });
        }
    }

    private static Text scoresText(Parent root) {
        // The scores Text sits at index 2 of the 3D scene root, as test 1 checks.
        return (Text) ((Group) ((SubScene) root.lookup("#subScene3d")).getRoot()).getChildren().get(2);
    }

    private static void roll(Parent root, String bet) throws Exception {
        // Sets the bet, then presses START, each on the FX thread.
        setText(root.lookup("#tfBet"), bet);
        fire(root.lookup("#btstart"));
    }

    private static void chat(Parent root, String text) throws Exception {
        Node field = root.lookup("#tf_chat");
        setText(field, text);
        fx(() -> {
            // Delivers a synthetic key press of Enter to the chat field on the FX thread.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
    }

    private static void waitForStart(Parent root) throws Exception {
        waitFor("START", () -> !root.lookup("#btstart").isDisabled());
    }

    private static MenuItem item(Parent root, String id) {
        // Searches the items of each top-level menu by id; a missing id fails the test with an
        // AssertionError.
        for (Menu menu : ((MenuBar) root.lookup(".menu-bar")).getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (id.equals(item.getId())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private static void setText(Node field, String text) throws Exception {
        // Runs on the FX thread and returns after the text is set.
        fx(() -> {
            ((TextField) field).setText(text);
            return null;
        });
    }

    private static void fire(Node button) throws Exception {
        // Runs the button's handler on the FX thread and waits until it returns.
        fx(() -> {
            ((Button) button).fire();
            return null;
        });
    }

    // For what opens a modal window: firing it returns only when that window closes.
    private static void later(MenuItem item) {
        Platform.runLater(() -> item.fire());
    }

    private static void later(Node button) {
        // Same as the MenuItem form, for buttons whose handler shows an alert and waits for it.
        Platform.runLater(() -> ((Button) button).fire());
    }

    private static Stage window(String title) throws Exception {
        // A one-element array lets the lambda hand the stage back; each poll reads
        // Window.getWindows on the FX thread, and if several showing stages share the title the
        // last one listed is returned.
        Stage[] found = new Stage[1];
        waitFor("window " + title, () -> fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())) {
                    found[0] = (Stage) w;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    // Presses a button that must answer with an alert, and closes that alert.
    private static void rejects(Node button, String text) throws Exception {
        later(button);
        closeAlert(text);
    }

    private static void closeAlert(String text) throws Exception {
        waitFor("alert " + text, () -> fx(() -> {
            for (Window w : Window.getWindows()) {
                // Alerts are recognised as windows whose scene root is a DialogPane, matched by
                // part of the content text.
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane
                        && ((DialogPane) w.getScene().getRoot()).getContentText().contains(text)) {
                    ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
                    // Pressing OK closes the alert and lets the handler that showed it, queued by
                    // later, go on.
                    return true;
                }
            }
            return false;
        }));
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        // The FutureTask is queued on the FX thread; get waits up to 20 seconds, throws
        // TimeoutException if it does not run in time, and rethrows a failure from the task
        // wrapped in an ExecutionException. Calling this from the FX thread itself could only time
        // out, because the queued task cannot run while that thread waits.
        FutureTask<T> future = new FutureTask<T>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 20 seconds; fail throws, which ends the loop, and an
        // exception from the condition propagates at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
