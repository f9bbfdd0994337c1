/*
 * Runs the window of a networked two-dice betting game, playing either as the hosting server or as
 * a connected client, depending on which menu the player used. initialize wires every control. The
 * New Game and Connect menus each show a modal dialog, obtain a ServerSingleton or
 * ClientSingleton, set status, and start a background thread that polls the shared text buffer to
 * refresh the chat area. START rolls through that side's DiceGame. On the server it then launches
 * gamersCycleServer, which asks each client in turn to roll. On a client, the polling thread
 * re-enables START when the server grants a turn. Background threads hand their UI changes to
 * Platform.runLater.
 */
package LanreNia;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Controller implements Initializable {
	
//Def
    private static int SERVER = 1;
    private static int CLIENT = 2;
    private int status = 0; //server or client

    private String GamerName; //gamer name
    private DiceObject3d dice1;
    private DiceObject3d dice2;

    /**
     * Left padding put in front of game announcements so they stand apart from player chat lines
     * in the chat text.
     */
    private static String SPACES = "               ";

    @FXML
    private Label scorenum;

    @FXML
    private Button btstart;
    @FXML
    private Slider slSumRoll;
    @FXML
    private TextField tfBet;
    
    @FXML
    private MenuItem mNewGame;
    @FXML
    private MenuItem miConnect;
    @FXML
    private MenuItem miAbout;
    @FXML
    private MenuItem miRules;
    
    @FXML
    private TextArea ta_chat;
    @FXML
    private TextField tf_chat;
    
    @FXML private ListView<String> lvChat;
    
    @FXML SubScene subScene3d;
    
    @FXML ToggleButton tbChatScroll;
    /**
     * 3D scoreboard text inside the subscene listing each gamer's name and score; the server fills
     * it in UpdateState, a client copies client1.GamersScoreStr.
     */
    private Text tx;
    private Parent ngDialogForm;
    private Parent connDialogForm;
    private Parent rulesForm;
    
    @FXML
    public void SetScore(String score) {
        scorenum.setText(score);
        if (status== CLIENT) {
        	tx.setText(client1.GamersScoreStr);
        }

    }
    
    /**
     * Number of gamers still holding points at the end of a server round; a value of 1 or less
     * ends the game.
     */
    private int gcount = 0;  // gamers counter
    
    public ServerSingleton server1;
    public ClientSingleton client1;

    //fonts
    private Font ddfont;

    //Current game vars
    private int bet;
    private int rollsum;
    /**
     * Index into server1.Gamers of the most recent gamer seen with points, announced as winner
     * when the game ends; index 0 is the server player.
     */
    private int lastgamer;  // last gamer (number)
    
    /**
     * Blocks the calling thread; the cycle and polling threads use it, and the New Game handler
     * calls it twice on the FX thread, which holds the window for about a second.
     */
    private void sleep500ms() {
    	try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Queues the dice animation on the FX thread because callers include worker threads; d1 and d2
     * are face values from 1 to 6. Afterwards the server rebroadcasts all scores, and a client
     * refreshes its scoreboard text.
     */
    private void Roll(int d1, int d2) {
    	Platform.runLater(new Runnable() {
    		public void run() {
    			dice1.DiceRoll(DiceObject3d.DICE1, d1);
    			dice2.DiceRoll(DiceObject3d.DICE2, d2);
    			if (status==SERVER) {
    				UpdateState();
    			}
    			if (status==CLIENT) {
    				tx.setText(client1.GamersScoreStr);
    			}
    		}
    	});
    }
    
    /**
     * Plays the clients' turns on a worker thread after the server player has rolled.
     * server1.Gamers index 0 is the server player, and client number i in sendCommandToClient is
     * Gamers index i+1. The outer loop repeats full client rounds while the server player has no
     * points, so clients keep playing without anyone pressing START.
     */
    private void gamersCycleServer() {
    	// server gamers cycle for client roll and last gamers calculate
		Thread tr2 = new Thread(new Runnable() {		
			public void run() {
				
				// Stays true only while the server player's score is zero; it is what keeps the
				// outer while looping.
				boolean servgameover = true;
				// repeat the clients' rounds while the server gamer is out of the game
				while (servgameover && server1.isAlive()) {
					// Both counters are rebuilt from scratch each round, which discards any value
					// START put into gcount.
					gcount = 0;
					lastgamer = 0;
					// gamers cycle for client roll and last gamers calculation
					for (int i = 0; i < server1.Gamers.size()-1; i++) {
						// Index of the Gamers entry whose turn it is, for example 1 for the first
						// client.
						server1.GamerRollNumber = i + 1;
						
						// Bankrupt clients are skipped: they do not roll and are not counted in
						// gcount.
						if (server1.Gamers.get(i+1).getScore()<=0) 
							continue; 
						
						//send command to client to ROLL
						server1.GameServer.sendMessageToAllClients(SPACES + "КОСТИ БРОСАЕТ ИГРОК - " + server1.Gamers.get(i+1).getName());
						// Asks client i, stored at Gamers index i+1, to roll.
						server1.GameServer.sendCommandToClient(i, "##ROLLPLEASE##");
						
						//wait for roll result
						while (!server1.Gamers.get(i+1).is_Roll() && server1.isAlive()) {
							sleep500ms();
						}
						
						// a gamer have rolled a dice
						server1.Gamers.get(i+1).set_Is_roll(false);
						//show on server screen
						
						Roll(server1.Gamers.get(i+1).res1,server1.Gamers.get(i+1).res2);
						
						// The two half-second sleeps keep the cycle about one second behind the
						// dice display before the result is broadcast.
						sleep500ms(); //delay

						sleep500ms(); //delay

						//send result to all clients
						server1.GameServer.sendMessageToAllClients("БРОСОК СДЕЛАН. СТАВКА - "
						+ String.valueOf(server1.Gamers.get(i+1).getBet())+ ", НА ЧИСЛО " + String.valueOf(server1.Gamers.get(i+1).getRollsumm()));
						server1.GameServer.sendMessageToAllClients("СЧЕТ ИГРОКА - " + String.valueOf(server1.Gamers.get(i+1).getScore()));
						
						// A client who dropped to zero on this roll gets a decrement that cancels
						// the increment below, so gcount grows only for gamers still holding
						// points. Every other client becomes lastgamer.
						if (server1.Gamers.get(i+1).getScore() <=0) {
							gcount --;
						}
						else {
							lastgamer = i+1;
						}
						
						// Reaching MaxScore ends the game at once. break skips the count, but the
						// game-over flag decides the outcome, and lastgamer already points at this
						// client.
						if (server1.Gamers.get(i+1).getScore() >= server1.MaxScore) {
							server1.setGameOver(true);
							break;
						}
						
						gcount ++;
						
						
					}
					//last server gamer (0) roll
					if (server1.Gamers.get(0).getScore()>0) {
						// While the server player still has points, the outer loop ends after this
						// round. The server player counts toward gcount. If no client won, the
						// server player becomes lastgamer, and its score, rolled earlier by START,
						// is checked against MaxScore here.
						servgameover = false;
						
						gcount ++;
						if (!server1.isGameOver()) {
							lastgamer = 0;
							server1.setGameOver(server1.Gamers.get(0).getScore() >= server1.MaxScore);
						}
					}
					
					// Example with the server at zero and clients 1 and 2: client 1 keeps points
					// and gcount becomes 1; client 2 busts and gcount goes -1 then +1, staying at
					// 1. The loop breaks and client 1 is winner.
					if (gcount<=1 || server1.isGameOver()) {
						break;
					}
				}
				
				// The end command goes out from its own thread after a 3 second pause, so this
				// cycle thread finishes without waiting for it.
				if ((gcount<=1) || (server1.isGameOver())) {
					server1.GameServer.sendMessageToAllClients("ИГРА ОКОНЧЕНА, ПОБЕДИТЕЛЬ - " + server1.Gamers.get(lastgamer).getName());
					Thread tr1 = new Thread(new Runnable() {		
						public void run() {
							try {
								Thread.sleep(3000);
								server1.GameServer.sendCommandToAllClients("##ENDGAME##");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
					tr1.start();
					
					// The game is over, so START stays disabled and only the New Game and Connect
					// menus come back.
					Platform.runLater(new Runnable() {
						public void run() {
							btstart.setDisable(true);
							mNewGame.setDisable(false);
							miConnect.setDisable(false);
						}
					});
				}
				else {
					// The game continues with the server player's turn, so START is enabled again
					// on the FX thread.
					Platform.runLater(new Runnable() {
						public void run() {
							btstart.setDisable(false);
						}
					});
				}
			}
		});
		tr2.start();
		
    }
    
    /**
     * Builds the state command as "##State##" followed by name##score## for each gamer. For
     * example, A with 40 and B with 25 gives ##State##A##40##B##25##. It also rebuilds the
     * multi-line scoreboard. The caller must be on the FX thread because of tx.setText; in this
     * code only Roll's runLater calls it.
     */
    private void UpdateState() {
    //send updated state to all clients
				String state = "##State##";

				server1.GamersScoreStr = "";
				
				for (Gamer g : server1.Gamers) {
				state +=g.name + "##" + String.valueOf(g.getScore()) + "##";
				server1.GamersScoreStr += g.name + ": " + String.valueOf(g.getScore()) + "\n";
				}
				
				server1.GameServer.sendCommandToAllClients(state);
				
				//show score on server
				tx.setText(server1.GamersScoreStr);
    }
    
    public void initialize(URL location, ResourceBundle resources) {

		btstart.setDisable(true);
		
		// set number format, show only numbers(int) in tfBet
		tfBet.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Strips every non-digit, for example "1a5" becomes "15". setText fires the
				// listener again, but the new value matches, so it does not recurse further.
				if (!newValue.matches("\\d*")) {
					tfBet.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});
		
        //Font
        ddfont = Font.loadFont(getClass().getResourceAsStream("resources/DIGITALDREAM.ttf"), 30 );
        scorenum.setFont(ddfont);
        
        init3dscene();
        
        // On "START" click, roll a dice!
        btstart.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            	
            	// An empty bet field means a bet of 15.
            	if (tfBet.getText().equalsIgnoreCase("")) {
            		bet=15;
            	} else {
            		bet = Integer.valueOf(tfBet.getText());
            	}
            	
            	// Caps the bet at the score shown in the label: with a score of 30 and a bet of
            	// 50, the bet becomes 30 and the field is rewritten to match.
            	if (bet>Integer.valueOf(scorenum.getText())) {
            		bet=Integer.valueOf(scorenum.getText());
            		tfBet.setText(scorenum.getText());
            	}
		        
		        // Slider value truncated to an int becomes the predicted sum of both dice.
		        rollsum = (int)slSumRoll.getValue();
		        
		        btstart.setDisable(true);
		        
		        if (status==SERVER) {
		
		        	gcount++;
					// The server player's stored score is passed in so DiceGame starts from it,
					// then the new score is copied back to Gamers index 0.
					server1.diceGame.RollDice(rollsum, bet, server1.Gamers.get(0).Score);
					server1.Gamers.get(0).Score = server1.diceGame.score;
		            
		        	//Add rolls to screen
			        Roll(server1.diceGame.rescube1,server1.diceGame.rescube2);
					
			           
		            //show server roll info
					server1.GameServer.sendMessageToAllClients(SPACES + "БРОСОК СДЕЛАН. СТАВКА -  "
					+ String.valueOf(bet)+ ", НА ЧИСЛО " + String.valueOf(rollsum));
		
					//send roll result (server) to all clients! tell other the state of the game!
					server1.GameServer.sendCommandToAllClients("##ROLL##" + GamerName + "##" + String.valueOf(server1.diceGame.rescube1) + "##"
							+ String.valueOf(server1.diceGame.rescube2) + "##" + String.valueOf(bet) + "##"
							+ String.valueOf(rollsum) + "##");
					
		            //show server score
		            server1.GameServer.sendMessageToAllClients("НОВЫЙ СЧЕТ ИГРОКА " + GamerName + " - " + String.valueOf(server1.Gamers.get(0).getScore()));
		            
		            SetScore(String.valueOf(server1.Gamers.get(0).getScore()));
					
		            // The rest of the round runs on the cycle thread; START stays disabled until
		            // that thread enables it again.
		            gamersCycleServer();
    
		        } // end if server
		        else {   // if client
		
		        	// Passing -1 makes RollDice keep the client's own DiceGame score. The
		        	// ##CLROLL## message then carries the name, both dice, bet, sum and the new
		        	// score.
		        	client1.diceGame.RollDice(rollsum, bet, -1);
		        	
		        	//send result to server
		        	client1.sendSysMsg("##CLROLL##" + GamerName + "##" + String.valueOf(client1.diceGame.rescube1) + "##"
					+ String.valueOf(client1.diceGame.rescube2) + "##" + String.valueOf(bet) + "##"
					+ String.valueOf(rollsum) + "##" + String.valueOf(client1.diceGame.score));
		            
		        	SetScore(String.valueOf(client1.diceGame.score));
		        }
	            
            } // end ACTION

        }); // on start roll action
        
        
        // Show Rules window
        miRules.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent event) {
        	 try {
        		 // The rules form is loaded again on each click.
        		 rulesForm = FXMLLoader.load(getClass().getResource("Rules.fxml"));
        	 } catch (IOException e) {
        		 e.printStackTrace();
        	 }
        	 
        	 Stage modalRules = new Stage();
        	 modalRules.setTitle("Правила игры");
        	 modalRules.initOwner(modalRules.getOwner());
        	 modalRules.initModality(Modality.APPLICATION_MODAL);
        	 modalRules.setScene(new Scene(rulesForm));
        	 modalRules.setResizable(false);
        	 modalRules.showAndWait();
             
        	}
        });
        

        // New Game menu
        mNewGame.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent event) {
        	 try {
        		 ngDialogForm = FXMLLoader.load(getClass().getResource("NewGameDlg.fxml"));
        	 } catch (IOException e) {
        		 e.printStackTrace();
        	 }
        	 
        	 // Stop previous server if exists
     		 if (server1 != null) {
     			// The old server is destroyed, and after a one-second wait its reference is
     			// dropped before the dialog runs.
     			server1.Destroy();
     			sleep500ms();
     			sleep500ms();
     			server1 = null;
     		}
        	 
        	 Stage modalStartGame = new Stage();
        	 modalStartGame.setTitle("Новая игра");
        	 modalStartGame.initOwner(modalStartGame.getOwner());
        	 modalStartGame.initModality(Modality.APPLICATION_MODAL);
        	 modalStartGame.setScene(new Scene(ngDialogForm));
        	 modalStartGame.setResizable(false);
        	 modalStartGame.showAndWait();
        	 
        	 // A null result leaves status, the menus and START as they were.
        	 server1 = ServerSingleton.getInstance(); // new server
        	 
        	 if (server1 == null){
        		 return;
        	 }

     		mNewGame.setDisable(true);
     		miConnect.setDisable(true);
	
     		status = SERVER;
     		
     		//set gamer name
     		Gamer g = server1.Gamers.get(0);
     		// The server player is always Gamers index 0.
     		GamerName = g.getName();
     		
     		
     		//open thread to show earlier chat, only for server
     		Thread tr1 = new Thread(new Runnable() {		
	 			public void run() {
	 				// Length of the buffer at the last check; the chat area is redrawn only when
	 				// the buffer has grown. The check runs once a second until the server stops or
	 				// the reference is set to null.
	 				int tbl = 0;   //textBuffer.length() - earlier length
	 				while (server1 != null && server1.isAlive()) {
	 					
		 				if (tbl < server1.textBuffer.length()) {  //show previous text only if length is changed
		 					// The buffer is captured in a final local so the queued runnable shows
		 					// this snapshot.
		 					final String text = server1.textBuffer;
		 					Platform.runLater(new Runnable() {
		 						public void run() {
		 							ta_chat.setText(text + "\n\n\n");
		 							
		 							// With the auto-scroll toggle on, the area ignores the mouse
		 							// and jumps to the bottom; with it off, the user can scroll
		 							// freely.
		 							if (tbChatScroll.isSelected()) {
		 								ta_chat.setMouseTransparent(true);
		 								ta_chat.setScrollTop(Double.MAX_VALUE);
		 							}
		 							else {
		 								ta_chat.setMouseTransparent(false);
		 							}
		 						}
		 					});
		 				}
		 				tbl = server1.textBuffer.length();
		 				
		 				try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	 				}
	 			}
     		});
     		tr1.start();
     		
     		SetScore(String.valueOf(server1.Gamers.get(0).Score));
     		
     		// Write info to the Chat
    		server1.GameServer.sendMessageToAllClients(SPACES + "ИГРА НАЧИНАЕТСЯ !!!");
    		server1.GameServer.sendMessageToAllClients(SPACES + "КОСТИ БРОСАЕТ ИГРОК - " + GamerName);
    		
    		// The server player rolls first in each game.
    		btstart.setDisable(false);	
        	}
        });
        
        
		// Show "About" dialog
        miAbout.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent event) {
        		Alert alert = new Alert(Alert.AlertType.INFORMATION);
        		alert.setTitle("О программе");
    			alert.setHeaderText(null);
    			alert.setContentText("Сетевая игра 'Кости'\nВерсия 1.0\nАвтор: ");
    			alert.showAndWait();
        	}
        });
        
        
        // "CONNECT" menu
        miConnect.setOnAction(new EventHandler<ActionEvent>() {
        	@Override
        	public void handle(ActionEvent event) {
           	 try {
           		 connDialogForm = FXMLLoader.load(getClass().getResource("ClientGameDlg.fxml"));
           	 } catch (IOException e) {
           		 e.printStackTrace();
           	 }
           	 
    		 // Any previous client is destroyed before a new connection is made.
    		 if (client1 != null) {
    			 client1.Destroy();
    			 client1 = null;
    		 }
           	 
           	 Stage modalStartGame = new Stage();
           	 modalStartGame.setTitle("Подключение к серверу");
           	 modalStartGame.initOwner(modalStartGame.getOwner());
           	 modalStartGame.initModality(Modality.APPLICATION_MODAL);
           	 modalStartGame.setScene(new Scene(connDialogForm));
           	 modalStartGame.setResizable(false);
           	 modalStartGame.showAndWait();
           	 
           	// START waits for the server to grant this client a turn.
           	btstart.setDisable(true);
           	 
           	 client1 = ClientSingleton.getInstance(); // new client
           	 
           	 if (client1 == null){
           		 return;
           	 }
           	 
           	 mNewGame.setDisable(true);
        	 miConnect.setDisable(true);
           	 
        	 status = CLIENT;
        	 GamerName = client1.gcName;
        	 
        	 SetScore(String.valueOf(client1.diceGame.score)); //show score on start (client)
        	 
        	 Thread tr1 = new Thread(new Runnable() {		
    			public void run() {
    				// Every 500 ms this loop refreshes the chat, the score, any new dice roll and
    				// the permission to roll.
    				int tbl = 0;    //textBuffer.length() - earlier length
        			while (client1 != null && client1.isAlive()) {
        				if (tbl < client1.textBuffer.length()) {  //show previous text only if length is changed
        				final String text = client1.textBuffer;
        				Platform.runLater(new Runnable() {
        					public void run() {
        						ta_chat.setText(text + "\n\n\n");
        						
        						if (tbChatScroll.isSelected()) {
        							ta_chat.setMouseTransparent(true);
        							ta_chat.setScrollTop(Double.MAX_VALUE);
        						}
        						else {
        							ta_chat.setMouseTransparent(false);
        						}
        					}
        				});
        				}
        				tbl = client1.textBuffer.length();
        				// The score is re-read on every pass, so changes made outside this class
        				// show within about half a second.
        				final String score = String.valueOf(client1.diceGame.score);
        				Platform.runLater(new Runnable() {
        					public void run() {
        						SetScore(score); // the start score comes with StartGame
        					}
        				});
        				
        				//if there is a new roll - show dices
        				if (client1.isRoll()) {
        					// Shows the dice received from the network, clears the flag so they
        					// are shown only once, then pauses one second.
        					Roll(client1.getRes1(),client1.getRes2());
        					client1.setRoll(false);
        					sleep500ms();
        					sleep500ms();
        				}
        				
        				// The Connect handler can set client1 to null from the FX thread while
        				// this loop runs.
        				if (client1 == null) {
        					break;
        				}
        				
        				// get the RollPlease flag and correct the buttons
        				if (client1.RollAllowed) {
        					// The flag is consumed here, so each grant enables START once.
        					client1.RollAllowed = false;
        					Platform.runLater(new Runnable() {
        						public void run() {
        							btstart.setDisable(false); //enable button for client roll
        						}
        					});
        				}

        					
        				try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
        				
        			}
    				// Once the client stops, a new game or a new connection can be started.
    				Platform.runLater(new Runnable() {
    					public void run() {
    						mNewGame.setDisable(false);
    						miConnect.setDisable(false);
    					}
    				});
    			}
    		});
        	 tr1.start();
            
        	}
        });
        
        
        // Send the chat message on Enter
        tf_chat.setOnKeyPressed(new EventHandler<KeyEvent>(){
            @Override
            public void handle(KeyEvent ke){
            	// The server broadcasts the text with its name in front, while a client sends the
            	// raw text through client1.
            	if (ke.getCode().equals(KeyCode.ENTER)) {
            		if (status == SERVER) {
						server1.GameServer.sendMessageToAllClients(GamerName + ": " + tf_chat.getText());
						tf_chat.setText("");
            		}
            		
            		if (status == CLIENT) {
            			client1.sendMsg(tf_chat.getText());
						tf_chat.setText("");
            		}
            	}
            }
        });
        
        // Auto-scroll is on by default.
        tbChatScroll.setSelected(true); // enable down scroll in chat window
    }
    
    /**
     * Builds the 3D view. The scoreboard text and the camera share the same 30 degree X rotation,
     * so the text keeps the camera's tilt.
     */
    private void init3dscene() {
        dice1 = new DiceObject3d(DiceObject3d.DICE1);
        dice2 = new DiceObject3d(DiceObject3d.DICE2);
        
        tx = new Text();
        tx.setFill(Color.GREEN);
        tx.setText("------");
        tx.setFont(Font.font(10));
        tx.setTranslateX(370);
        tx.setTranslateY(63);
        tx.setTranslateZ(300);
        
        Rotate xR = new Rotate(30, Rotate.X_AXIS);
        tx.getTransforms().addAll(xR);

        Group root = new Group( dice1.getMeshGroup(DiceObject3d.DICE1), dice2.getMeshGroup(DiceObject3d.DICE2), tx );
        
        subScene3d.setRoot( root );
        
        PerspectiveCamera camera = new PerspectiveCamera(false);
        camera.setTranslateX(100);
        camera.setTranslateY(-150);
        camera.setTranslateZ(500);
        camera.getTransforms().addAll(xR);
        subScene3d.setCamera(camera);
    }

}
