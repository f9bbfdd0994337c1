/*
 * Drives the new-game dialog in which the host enters a nickname, the winning and starting scores
 * and the expected player count, then starts the game server and waits for players. Two listeners
 * keep the score fields digits-only, and the start button validates the input before creating the
 * ServerSingleton. A background thread then polls the server once a second. Through
 * Platform.runLater it shows the joined players and the fill level. When the server reports that
 * the game has started, the run button is enabled, and pressing it closes the dialog.
 */
package LanreNia;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * The fields are injected from FXML and must be present before initialize runs.
 */
public class NewGameDlg implements Initializable
{
    @FXML private Button sgButton;
    @FXML private Button btRunGame;
    @FXML private ProgressIndicator piPercent;
    @FXML private TextField tfNickName;
    @FXML private TextField tfWinScore;
    @FXML private TextField tfBeginScore;
    @FXML private TextArea taGamers;
    @FXML private Slider slGamersCount;

    private int connectedcount = 0;
    private ServerSingleton server1;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The last nickname used is kept in the user preferences for this package and prefilled
        // here; it is saved again only after a successful start.
        final Preferences prefs = Preferences.userNodeForPackage(NewGameDlg.class);
        final String gName = prefs.get("GamerName", "");
        tfNickName.setText(gName);

        // Any non-digit typed or pasted is stripped, so "12a" becomes "12". The resulting setText
        // fires this listener once more, and that call finds only digits.
        tfWinScore.textProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("\\d*")) {
                    tfWinScore.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });
        tfBeginScore.textProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("\\d*")) {
                    tfBeginScore.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });

        // Validation order: empty score fields become "0", an empty nickname is refused, the
        // winning score must exceed the starting score, and both must be positive. For example,
        // win 100 with begin empty becomes begin 0, passes the second check and fails the third.
        sgButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (tfWinScore.getText().trim().equalsIgnoreCase(""))
                    tfWinScore.setText("0");
                if (tfBeginScore.getText().trim().equalsIgnoreCase(""))
                    tfBeginScore.setText("0");
                if (tfNickName.getText().trim().equalsIgnoreCase("")){
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Внимание!");
                    alert.setHeaderText(null);
                    alert.setContentText("Имя игрока (NickName) не может быть пустым!");
                    alert.showAndWait();
                    return;
                }
                else if (Integer.valueOf(tfWinScore.getText())<=Integer.valueOf(tfBeginScore.getText())){
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Внимание!");
                    alert.setHeaderText(null);
                    alert.setContentText("Количество очков для победы должно быть больше стартовых очков!");
                    alert.showAndWait();
                    return;
                }
                else if ((Integer.valueOf(tfWinScore.getText())>0)&&(Integer.valueOf(tfBeginScore.getText())>0)){
                    // The nickname is saved only when the server is about to be created.
                    prefs.put("GamerName", tfNickName.getText() );
                    // getInstance builds a server only if none exists; otherwise it returns the
                    // existing one and ignores these arguments.
                    server1 = ServerSingleton.getInstance(tfNickName.getText(), Integer.valueOf(tfWinScore.getText()),Integer.valueOf(tfBeginScore.getText()), (int) slGamersCount.getValue());
                    final Stage stage = (Stage) sgButton.getScene().getWindow();

                    // The polling runs off the FX thread, so the sleep does not block the UI. Each
                    // pass rebuilds the numbered player list from the server's shared list.
                    Thread tr1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The loop ends when the server is no longer alive or when the game
                            // starts.
                            while (server1.isAlive()) {
                                String text = "";
                                for (int i = 0;i<server1.Gamers.size();i++ ) {
                                    Gamer g = server1.Gamers.get(i);
                                    text += String.valueOf(i+1) + ": " + g.getName() + "\r\n";
                                }
                                final String gamers = text;
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        taGamers.setText(gamers);
                                        // Progress is the ratio of joined players to expected
                                        // players; for example, 2 of 4 gives 0.5.
                                        piPercent.setProgress(server1.Gamers.size()/(double)server1.GamersWaitCount);
                                    }
                                });
                                // After the final UI update schedules enabling Run and disabling
                                // the start button, the thread exits.
                                if (server1.GameStarted) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            btRunGame.setDisable(false);
                                            sgButton.setDisable(true);
                                        }
                                    });
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    tr1.start();

                    // The Run handler is attached when the server starts, but the button becomes
                    // enabled only once the game has started.
                    btRunGame.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            stage.close();
                                        }
                                  });
                }
                else{
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Внимание!");
                    alert.setHeaderText(null);
                    alert.setContentText("Укажите правильное количество стартовых очков и очков для победы.");
                    alert.showAndWait();
                }
            }
        });

    }

    public int GetConnCount() {
        return this.connectedcount;
    }



}
