/*
 * Holds one process-wide TCP connection to a game server on port 3443, created through
 * getInstance, plus a background thread that reads its lines. Lines starting with "##" are parsed
 * as commands that update the dice game values, the last two roll results, the roll flags and a
 * score table. Any other line is appended to textBuffer. These public fields are written by the
 * reader thread and left for other code to read. Destroy stops the reader, closes the socket and
 * clears the instance, so the next getInstance with arguments connects afresh.
 */
package LanreNia;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Scanner;

public final class ClientSingleton {

    /**
     * Replaced by the serverIP argument in the constructor before the socket is opened.
     */
    private String SERVER_HOST = "localhost";
    private static final int SERVER_PORT = 3443; // порт сервера
    private Socket clientSocket; // сокет, через него общение
    private Scanner inMessage; // поток входящих сообщений
    private PrintWriter outMessage; // поток исходящих сообщений
    public String gcName;
    public String textBuffer = "";
    public boolean RollAllowed = false;
    public DiceGame diceGame;
    public int res1;
    public int res2;
    public String GamersScoreStr = "";

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getRes1() {
        return res1;
    }

    public void setRes1(int res1) {
        this.res1 = res1;
    }

    public int getRes2() {
        return res2;
    }

    public void setRes2(int res2) {
        this.res2 = res2;
    }

    public boolean isRoll() {
        return roll;
    }

    public void setRoll(boolean roll) {
        this.roll = roll;
    }

    public boolean connected;
    public boolean roll;
    public boolean isAlive() {
        return Alive;
    }
    public void setAlive(boolean alive) {
        Alive = alive;
    }
    public String sysdata[];

    private static ClientSingleton instance;
    public boolean Alive;

    /**
     * If the socket cannot be opened, the constructor returns early: connected stays false, no
     * reader thread starts and nothing is sent.
     */
    private ClientSingleton(String Name,String serverIP) {
        setAlive(true);
        SERVER_HOST = serverIP;
        // These values hold until a StartGame line overwrites score and maxscore.
        diceGame = new DiceGame(100,1000);
        gcName = Name;
        try {
            clientSocket = new Socket(SERVER_HOST, SERVER_PORT); // этой строкой мы запрашиваем
            // у сервера доступ на соединение
            inMessage = new Scanner(clientSocket.getInputStream());
            outMessage = new PrintWriter(clientSocket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The first line sent announces the player, before connected is set and before the reader
        // starts.
        sendSysMsg("##Connect##"+Name);
        setConnected(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (isAlive()) {
                        boolean sysmsg = false;
                        // hasNext blocks until input arrives; false means the server closed the
                        // stream, and Destroy then ends the loop.
                        if ( inMessage.hasNext()) {
                            String inMes = inMessage.nextLine();
                            if (inMes.equalsIgnoreCase("##ROLLPLEASE##")) { sysmsg=true; RollAllowed = true; }
                            // A line like "##StartGame##100##1000" splits into "", "StartGame",
                            // "100", "1000", so the command is at index 1. Any line starting with
                            // "##" counts as a system message and never reaches textBuffer.
                            sysdata = inMes.split("##");
                            if (sysdata.length >= 2 && sysdata[0].isEmpty()) {
                              sysmsg=true;
                              if (sysdata[1].equalsIgnoreCase("StartGame")) {
                                  // For example, "##StartGame##50##500" gives score 50 and
                                  // maxscore 500.
                                  diceGame.maxscore=Integer.valueOf(sysdata[3]);
                                  diceGame.score=Integer.valueOf(sysdata[2]);
                              }
                              if (sysdata[1].equalsIgnoreCase("CLROLL")) {
                                  // Index 2 is not read; for example, "##ROLL##x##3##5" sets res1
                                  // to 3, res2 to 5 and roll to true. CLROLL and ROLL are handled
                                  // the same way.
                                  setRes1(Integer.valueOf(sysdata[3]));
                                  setRes2(Integer.valueOf(sysdata[4]));
                                  setRoll(true);
                              }
                              if (sysdata[1].equalsIgnoreCase("ROLL")) {
                                  setRes1(Integer.valueOf(sysdata[3]));
                                  setRes2(Integer.valueOf(sysdata[4]));
                                  setRoll(true);
                              }
                              if (sysdata[1].equalsIgnoreCase("State")) {
                                  GamersScoreStr="";
                                  // Entries after the command are read in pairs, stepping by two;
                                  // "##State##a##10##b##7" produces "a: 10\nb: 7\n".
                                  for (int i=2; i<sysdata.length; i++,i++) {
                                      GamersScoreStr = GamersScoreStr + sysdata[i] + ": " + sysdata[i+1] + "\n";
                                  }
                              }
                              // Destroy clears Alive, so the loop stops at its next check.
                              if (sysdata[1].equalsIgnoreCase("ENDGAME")) { Destroy(); }
                            }
                            // Every line, command or chat, is echoed to standard output.
                            System.out.println(inMes);
                            if (!sysmsg) {textBuffer = textBuffer + inMes + "\r\n";} // обычное сообщение в буфер
                        }
                        else { Destroy(); } // сервер закрыл соединение
                    }
                }
                catch (Exception e) {
                }
            }
        }).start();
    }

    public void sendMsg(String text) {
        // Chat lines carry the player's name as a prefix; sendSysMsg below sends the text
        // unchanged, as the "##" commands need.
        outMessage.println(gcName+": "+text); // отправляем на сервер
        outMessage.flush(); // чистим
    }

    public void sendSysMsg(String text) {
        outMessage.println(text); // отправляем на сервер
        outMessage.flush(); // чистим
    }

    /**
     * Only the first call creates a connection; later calls return the existing one and ignore
     * both arguments.
     */
    public static ClientSingleton getInstance(String csName,String csHost) {
        if (instance == null) {
            instance = new ClientSingleton(csName,csHost);
        }
        return instance;
    }

    /**
     * Gives null when no connection has been made or after Destroy.
     */
    public static ClientSingleton getInstance() {
        if (instance != null) {
            return instance;
        }
        else { return null; }
    }

    public void Destroy() {
        setAlive(false);
        // Clearing the static reference before closing makes any later getInstance with arguments
        // open a new socket. Closing the socket also ends the reader's wait for input.
        instance = null;
        try {
            if (clientSocket != null)
                clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
