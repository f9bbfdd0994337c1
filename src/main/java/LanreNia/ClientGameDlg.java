/*
 * Controller for a connect dialog that fills the nickname and host fields from user preferences
 * and handles the connect button. On a press it checks the nickname and obtains the shared client
 * connection. It then either reports the failure and tears the connection down, or saves the host
 * and closes the window. The nickname is stored before the attempt and the host only after a
 * successful one, so a host that failed is not remembered.
 */
package LanreNia;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ClientGameDlg implements Initializable {

    @FXML Button connButton;
    @FXML TextField etgName;
    @FXML TextField tfipadr;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Both classes are in the same package, so this is the same preference node the other
        // dialogs in LanreNia read and write.
        Preferences prefs = Preferences.userNodeForPackage(NewGameDlg.class);
        // On first run no name is stored, so the field starts empty and the button refuses until
        // one is typed; the host defaults to "localhost".
        String gName = prefs.get("GamerName","");
        String hostName = prefs.get("HostName","localhost");
        etgName.setText(gName);
        tfipadr.setText(hostName);
        connButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Trimming first means a name of only spaces is rejected too; comparing with ""
                // this way is the same as an emptiness check.
                if (etgName.getText().trim().equalsIgnoreCase("")) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Внимание!");
                    alert.setHeaderText(null);
                    alert.setContentText("Имя игрока (NickName) не может быть пустым!");
                    alert.showAndWait();
                } else {
                    prefs.put("GamerName",etgName.getText());
                    // The connection is opened inside the constructor, so the result is known by
                    // the time isConnected is checked below. If an instance already exists, it is
                    // returned and the typed name and host are ignored.
                    ClientSingleton clsingl = ClientSingleton.getInstance(etgName.getText(),tfipadr.getText());
                    Thread tr1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i=0; i<3; i++) {
                                try {
                                    Thread.sleep (1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    tr1.start();
                    if (!clsingl.isConnected()) {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Ошибка!");
                        alert.setHeaderText(null);
                        alert.setContentText("Не удалось связаться с сервером, проверьте имя хоста!");
                        alert.showAndWait();
                        // Destroy also clears the shared instance, so the next press builds a new
                        // connection from the current field values instead of reusing the failed
                        // one.
                        clsingl.Destroy();
                    } else {
                        prefs.put("HostName",tfipadr.getText());
                        // The dialog's window is reached through the button's scene, since the
                        // controller holds no direct reference to the stage.
                        Stage st = (Stage) connButton.getScene().getWindow();
                        st.close();
                    }
                }
            }
        });
    }
}
