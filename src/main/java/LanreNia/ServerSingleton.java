/*
 * Hosts a multiplayer dice game over TCP as a single shared instance holding the player list, the
 * scores and the game flags. Creating it adds the host as the first player and starts the inner
 * Server. The Server accepts sockets on port 3443 in a background thread and runs one
 * ClientHandler thread per connection. Each handler reads lines, turns "##Connect##" messages into
 * new players, and starts the game once enough players have joined. It stores roll and score data
 * from "##"-delimited commands and relays every line to all clients. Destroy clears the alive
 * flag, closes the sockets and drops the instance.
 */
package LanreNia;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Its public fields are read and written from several threads, including the accept thread, the
 * handler threads and the dialog's polling thread.
 */
public final class ServerSingleton {
    public boolean isAlive() {
        return Alive;
    }

    public void setAlive(boolean alive) {
        Alive = alive;
    }

    /**
     * Holds the instance between getInstance and Destroy; while it is set, getInstance returns it.
     */
    private static ServerSingleton instance;
    public String ServerGamerName;
    public int ClientCount = 0;
    public int StartScore = 0;
    public int MaxScore = 0;
    /**
     * A copy-on-write list, so the polling thread and broadcast loops can iterate while handler
     * threads add players.
     */
    public CopyOnWriteArrayList<Gamer> Gamers;
    public Server GameServer;
    public int GamersWaitCount = 0; // ожидаемое количество игроков для запуска игры
    public boolean GameStarted = false; // уведомляет о том, что игра запущена и можно запускать клиента
    /**
     * Accumulates every line sent through sendMessageToAllClients, each followed by CRLF; command
     * broadcasts are not added.
     */
    public String textBuffer = "";
    public DiceGame diceGame;
    public boolean isGameOver() {
        return GameOver;
    }
    public void setGameOver(boolean gameOver) {
        GameOver = gameOver;
    }

    public boolean GameOver;
    public String GamersScoreStr;
    public boolean Alive;
    /**
     * Holds the result of the last split, and all handler threads share it.
     */
    public String[] sysdata;

    // id текущего игрока в "ходе" (по очереди)
    public int GamerRollNumber = 0;


    private ServerSocket serverSocket = null;

    /**
     * The constructor starts the accept thread through new Server(), so the port is opened when
     * the instance is first created.
     */
    private ServerSingleton(String gsName, int maxScore, int startScore, int gc){
        this.setAlive(true);
        this.GamersWaitCount = gc;
        this.ServerGamerName = gsName;
        this.StartScore = startScore;
        this.MaxScore = maxScore;
        this.Gamers = new CopyOnWriteArrayList<Gamer>();
        // The host is always the first entry in Gamers, which is why the count starts at one.
        Gamer newg = new Gamer(1,gsName,0,startScore);
        this.Gamers.add(newg);
        this.GameServer = new Server();
        this.diceGame = new DiceGame(startScore, maxScore);
    }

    /**
     * The arguments are used only when no instance exists yet.
     */
    public static ServerSingleton getInstance(String gsName, int maxScore, int startScore, int gc){
        if (instance == null)
            instance = new ServerSingleton(gsName, maxScore,startScore, gc);
        return instance;
    }

    /**
     * Returns null when the server has not been created or has been destroyed.
     */
    public static ServerSingleton getInstance(){
        if (instance != null)
            return instance;
        return null;
    }

    /**
     * Closing the server socket makes the blocked accept call throw, which ends the accept loop.
     * Only the most recently accepted client socket is closed here.
     */
    public void Destroy(){
        this.setAlive(false);
        try {
            if (clientSocket != null)
                clientSocket.close();
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Once cleared, a later getInstance call with arguments builds a fresh server.
        instance = null;
    }

    /**
     * Each accept overwrites this, so it refers only to the latest connection.
     */
    private Socket clientSocket = null;

    /**
     * The inner class has access to the outer instance's fields such as Alive, textBuffer and the
     * sockets.
     */
    public class Server {

        static final int PORT = 3443;

        private CopyOnWriteArrayList<ClientHandler> clients = new CopyOnWriteArrayList<>();

        public Server() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Логика обработки подключения клиента
                        serverSocket = new ServerSocket(PORT);
                        System.out.println("Сервер запущен!");

                        // The alive flag is checked only between accepts, so the loop exits on
                        // Destroy through the exception thrown when the socket is closed.
                        while (isAlive()) {
                            clientSocket = serverSocket.accept();
                            ClientHandler client = new ClientHandler(clientSocket, Server.this);
                            clients.add(client);
                            new Thread(client).start();
                        }

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (clientSocket != null)
                                clientSocket.close();
                            System.out.println("Сервер остановлен");
                            if (serverSocket != null)
                                serverSocket.close();
                        } catch (IOException ex) {
                                ex.printStackTrace();
                        }
                    }
                }
            }).start();
        } // end constructor

        /**
         * Chat-style broadcast that also logs the line into textBuffer.
         */
        public void sendMessageToAllClients(String msg) {
            textBuffer += msg + "\r\n";
            for (ClientHandler o : clients) {
                o.sendMsg(msg);
            }
        }

        /**
         * Same broadcast without logging, used for "##" protocol lines.
         */
        public void sendCommandToAllClients(String msg) {
            for (ClientHandler o : clients) {
                o.sendMsg(msg);
            }
        }

        /**
         * clnum is a position in the handler list, which shifts as clients disconnect.
         */
        public void sendCommandToClient(int clnum, String msg) {
                clients.get(clnum).sendMsg(msg);
        }

        public void removeClient(ClientHandler client) {
            clients.remove(client);
        }

    } // end Server

    /**
     * Each handler owns one socket, and its run loop handles one line per pass with a 100 ms
     * pause.
     */
    public class ClientHandler implements Runnable {

        private Server server;
        private PrintWriter outMessage;
        private Scanner inMessage;

        private static final String HOST = "localhost";
        private static final int PORT = 3443;

        private Socket clientSocket = null;

        public ClientHandler(Socket socket, Server server) {
            try {
                // ClientCount rises here and falls in close, and its current value becomes the new
                // player's id on connect.
                ClientCount = ClientCount + 1;
                this.server = server;
                this.clientSocket = socket;
                this.outMessage = new PrintWriter(socket.getOutputStream());
                this.inMessage = new Scanner(socket.getInputStream());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                if (isAlive()) {
                    // After the game has started, a new connection returns at once and the finally
                    // block closes it.
                    if (GameStarted) return; // если игра уже запущена, новые игроки подключиться не смогут
                    this.server.sendMessageToAllClients("Подключился новый игрок!");
                }
                while (isAlive()) {
                    boolean sysmsg = false;
                    if (inMessage.hasNext()) {
                        String clientMessage = inMessage.nextLine();
                        // если клиент закрыл сессию, то закрываем поток и удаляем клиента с сервера
                        if (clientMessage.equalsIgnoreCase("##session##end##")) {
                            sysmsg = true;
                            break;
                        } else if ((clientMessage.length() >= 12) && (clientMessage.substring(0, 11).equalsIgnoreCase("##Connect##")) && (!GameStarted))
                        { // если новый клиент подключается к игре
                            // Сообщаем всем клиентам, что подключился новый игрок
                            sysmsg = true;
                            // The nickname is everything after the 11-character "##Connect##"
                            // prefix, and the length check of at least 12 ensures it is not empty.
                            Gamer newg = new Gamer(ClientCount, clientMessage.substring(11), 0, StartScore);

                            Gamers.add(newg);
                            clientMessage = newg.getName() + ": Подключился к игре, игроков - " + String.valueOf(Gamers.size()) + " из " + String.valueOf(GamersWaitCount);

                            // Рассылаем список игроков; если все игроки подключились, начинаем игру
                            String msgg = "##Gamers##";
                            // The roster command lists every name followed by "##", for example
                            // "##Gamers##Host##Ann##".
                            for (Gamer g : Gamers) {
                                    msgg += g.getName() + "##";
                            }
                            this.server.sendCommandToAllClients(msgg);
                            // Reaching the expected count sets GameStarted and sends the start and
                            // winning scores, for example "##StartGame##10##100".
                            if (Gamers.size()>=GamersWaitCount){
                                GameStarted = true;
                                this.server.sendCommandToAllClients("##StartGame##"+String.valueOf(StartScore)+"##"+String.valueOf(MaxScore));
                            }
                        }
                        // Разбираем служебные данные из строки
                        {
                            // Because the line starts with "##", splitting leaves an empty first
                            // element, so a command is recognised by sysdata[0] being empty.
                            sysdata = clientMessage.split("##");

                            if (sysdata.length>=2 && sysdata[0].isEmpty()) {
                                sysmsg = true;
                                // если кидает кости
                                if (sysdata[1].equalsIgnoreCase("CLROLL") && sysdata.length >= 8
                                        && GamerRollNumber >= 0 && GamerRollNumber < Gamers.size()) {
                                    try {
                                        // A roll line has the form
                                        // "##CLROLL##x##r1##r2##bet##sum##score". Field 2 is not
                                        // read, a non-number is only printed, and the values go to
                                        // the player at GamerRollNumber.
                                        int res1 = Integer.parseInt(sysdata[3].trim());
                                        int res2 = Integer.parseInt(sysdata[4].trim());
                                        int bet = Integer.parseInt(sysdata[5].trim());
                                        int rollsumm = Integer.parseInt(sysdata[6].trim());
                                        int score = Integer.parseInt(sysdata[7].trim());
                                        Gamers.get(GamerRollNumber).setRes1(res1);
                                        Gamers.get(GamerRollNumber).setRes2(res2);
                                        Gamers.get(GamerRollNumber).setBet(bet);
                                        Gamers.get(GamerRollNumber).setRollsumm(rollsumm);
                                        Gamers.get(GamerRollNumber).setScore(score);
                                        Gamers.get(GamerRollNumber).set_Is_roll(true);
                                    } catch (NumberFormatException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // отправка очков всех игроков
                                if (sysdata[1].equalsIgnoreCase("State")) {

                                    // The text is rebuilt from name/score pairs; for example,
                                    // "##State##A##5##B##7" gives "A: 5\nB: 7\n".
                                    GamersScoreStr = "";
                                    // The ++i inside the body consumes the score, so each pass
                                    // steps two fields, and the i + 1 bound skips an unpaired
                                    // trailing name.
                                    for (int i = 2;i + 1<sysdata.length;i++) {
                                        GamersScoreStr = GamersScoreStr + sysdata[i] + ": " + sysdata[++i] + "\n";
                                    }
                                }

                            }

                            System.out.println(clientMessage);
                            // Ordinary text is logged to textBuffer and broadcast; protocol lines
                            // are broadcast without logging.
                            if (!sysmsg)
                                this.server.sendMessageToAllClients(clientMessage);
                            else
                                this.server.sendCommandToAllClients(clientMessage);
                        }

                    }
                    else break; // клиент закрыл соединение
                    // The 100 ms pause between reads runs only after a line has been handled; a
                    // closed input stream ends the loop first.
                    Thread.sleep(100);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } finally {
                // Every exit path, including the early return for a started game, removes the
                // handler and closes its socket.
                this.close();
            }
        }

        public void sendMsg(String msg) {
            try {
                outMessage.println(msg);
                outMessage.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The remaining clients are told the new count after this client has been removed.
         */
        public void close() {
            server.removeClient(this);
            ClientCount = ClientCount - 1;
            this.server.sendMessageToAllClients("Всего игроков = " + String.valueOf(ClientCount));
            try {
                clientSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

}
