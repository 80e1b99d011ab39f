/*
 * Runs the menu-driven screens of a MIDP game client. Each show method builds or refills an LCDUI
 * screen, records a number in screenState and makes that screen current. commandAction then sends
 * every command to the handler for that number. Handlers check the input, then either open another
 * screen or pass the work to the SessionManager singleton; public methods such as showStats,
 * showBoard and showNewGameInfo are not called in this class and take their data from outside it.
 * One shared Form, List and Alert come from initComponents, so startApp must run it before any
 * show method. pendingData carries context from one step to the next.
 */
package com.belralia.games.midp;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ImageCanvas;
import unnamed.MoveListener;
import unnamed.SavedGame;
import unnamed.SessionManager;
import unnamed.SessionState;
import unnamed.SpinnerCanvas;
import unnamed.TurnThread;

public abstract class Games extends MIDlet implements CommandListener {
    /**
     * Parallel arrays: gameIds[i] is the server id of the game labelled gameNames[i]. Option lists
     * are built from gameNames, and their selected index is used directly on gameIds and gameHelp,
     * so both must have at least as many entries as gameNames.
     */
    private String[] gameNames = new String[0];
    private byte[] gameIds = new byte[0];
    private String[] gameHelp = new String[0];
    private ImageCanvas connectScreen;
    private List optionList;
    private Form mainForm;
    private ChoiceGroup gameChoice;
    private ChoiceGroup periodChoice;
    private Gauge moveTimeGauge;
    private Alert alert;
    private TextField nameField;
    private TextField privateGameField;
    private TextField passwordField;
    private TextField repeatPasswordField;
    private TextField emailField;
    private TextField phoneField;
    private TextField greetingField;
    private Command okCommand;
    private Command cancelCommand;
    private Image registerIcon;
    private Image loginIcon;
    private Image helpIcon;
    private Image startIcon;
    private Image statsIcon;
    private Image inboxIcon;
    private Image infoIcon;
    private Image prefIcon;
    private Image aboutIcon;
    private Image logoutIcon;
    private Image exitIcon;
    private Image readIcon;
    private Image unreadIcon;
    private Image wallIcon;
    /**
     * Number of the screen currently shown. commandAction switches on it, so every show method
     * sets it before its screen can deliver commands. Values with no case in that switch, such as
     * 1 or 6, silently drop commands.
     */
    private byte screenState;
    private Display display;
    private SessionManager service;
    /**
     * Set by startSearch to the spinner canvas currently animating; public so other code can reach
     * the running spinner.
     */
    public SpinnerCanvas spinner;
    /**
     * Context handed between steps; its type depends on the screen. It holds a game name String
     * for the stats and board titles, a SavedGame[] matching the inbox rows, the SavedGame being
     * read, or the recipient String while a message is composed.
     */
    private Object pendingData;
    /**
     * Message type passed to sendMessage when a board post is sent; nothing in this class assigns
     * it.
     */
    public byte chatType;
    /**
     * When true, the new-game screen also shows who moves first and the move time limit.
     */
    public boolean showFirstMove = true;

    /**
     * The service is initialised before anything else so it can call back into this MIDlet. State
     * 11 routes any early command to handleInfo.
     */
    public Games(final String[] names, final byte[] ids, final String[] help) {
        service = SessionManager.getInstance();
        service.init(this);
        gameNames = names;
        gameIds = ids;
        gameHelp = help;
        screenState = 11;
    }

    public void startApp() {
        // Stays true unless the trial check turns the start into an exit screen.
        boolean showMain = true;
        // Settings load before the UI is built, and initComponents must follow getDisplay because
        // loadImages asks the display whether it is colour.
        service.loadSettings();
        display = Display.getDisplay(this);
        initComponents();
        try {
            // A count of exactly zero days left ends the session at the exit screen, and any
            // exception from the check does the same with a generic message. So the connect screen
            // appears only when the check returns a nonzero value.
            if (service.getTrialDaysLeft() == 0) {
                showMain = false;
                showExit("Your game has expired, please download a new version from  "
                        + getDownloadUrl());
            }
        } catch (Exception e) {
            showMain = false;
            showExit("Application error!");
        }
        if (showMain) {
            showConnectScreen(null);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
    }

    private void quit() {
        // Follows the MIDlet contract: cleanup runs through destroyApp before notifyDestroyed
        // tells the platform the MIDlet has ended.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Every screen built here registers this MIDlet as its listener. Routing is by screenState,
     * not by the displayable argument, so a screen shown without setting the state, such as the
     * spinner from startSearch, has its commands handled by the last state set.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        // Dispatch to the handler of the screen currently shown
        switch (screenState) {
        case 0:
            handleMainMenu(command, displayable);
            break;
        case 2:
            handleStatsDismiss(command, displayable);
            break;
        case 3:
            handleSetInfo(command, displayable);
            break;
        case 4:
            handleRegister(command, displayable);
            break;
        case 5:
            handleLogin(command, displayable);
            break;
        case 7:
            handleNewGameInfo(command, displayable);
            break;
        case 9:
            handleAuthMenu(command, displayable);
            break;
        case 11:
            handleInfo(command, displayable);
            break;
        case 12:
            handleExit(command, displayable);
            break;
        case 13:
            handleGameSelect(command, displayable);
            break;
        case 14:
            handleStatsList(command, displayable);
            break;
        case 15:
            handlePreferences(command, displayable);
            break;
        case 16:
            handleConnect(command, displayable);
            break;
        case 17:
            handleLogout(command, displayable);
            break;
        case 19:
            handleAboutDismiss(command, displayable);
            break;
        case 22:
            handleHelpList(command, displayable);
            break;
        case 23:
            handleDismiss(command, displayable);
            break;
        case 24:
            handleInbox(command, displayable);
            break;
        case 25:
            handleCompose(command, displayable);
            break;
        case 26:
            handleMessageBox(command, displayable);
            break;
        case 27:
            handleMessage(command, displayable);
            break;
        case 28:
            handleGameListSelect(command, displayable);
            break;
        case 29:
            handleBoard(command, displayable);
            break;
        case 30:
            handleBoardCompose(command, displayable);
            break;
        case 31:
            handleSearchContinue(command, displayable);
            break;
        default:
            break;
        }
    }

    public void showConnectScreen(final String message) {
        // A new ImageCanvas with Connect and Help commands is built on every call, because
        // handleConnect releases and drops the previous one.
        screenState = 16;
        final Command connCmd = new Command("Connect", Command.OK, 1);
        final Command helpCmd = new Command("Help", Command.HELP, 1);
        final Command[] cmdList = new Command[] { connCmd, helpCmd };
        connectScreen = new ImageCanvas(this, "/cotopia2.png", "wireless", cmdList);
        if (message == null) {
            display.setCurrent(connectScreen);
        } else {
            alert.setTitle("");
            alert.setString(message);
            display.setCurrent(alert, connectScreen);
        }
    }

    private void handleConnect(final Command command, final Displayable displayable) {
        // Commands are told apart by label: anything other than Connect is the Help command.
        if (command.getLabel().equals("Connect")) {
            // The splash image is released and garbage collection is requested before the network
            // version check starts, which frees that memory for the connection.
            connectScreen.release();
            connectScreen = null;
            System.gc();
            service.sendVersionCheck(getVersion());
        } else {
            // Help rebuilds the connect screen and places the explanation in the alert on top of
            // it.
            showConnectScreen("You are about to connect to the " + "Playnet game network and play against " + "real live opponents. " + "Please ensure that your device is able " + "to connect to the Internet " + "(for example browse WAP pages). This application " + "needs access to Internet connectivity to function correctly.");
        }
    }

    public void showInfo(final String infoMsg) {
        // clearForm(false) leaves only OK on the form, and any command in state 11 triggers a
        // registration check.
        screenState = 11;
        clearForm(false);
        mainForm.setTitle("");
        mainForm.append(new StringItem("INFO: ", infoMsg));
        display.setCurrent(mainForm);
    }

    private void handleInfo(final Command command, final Displayable displayable) {
        service.sendRegistrationCheck();
    }

    public void showAuthMenu(final String message) {
        screenState = 9;
        // The list is IMPLICIT, so choosing an entry fires List.SELECT_COMMAND. handleAuthMenu
        // acts on the selected index, so entries must stay in the order 0 register, 1 login, 2
        // help.
        optionList = new List("Choose option:", List.IMPLICIT);
        optionList.setCommandListener(this);
        optionList.append("Register new", registerIcon);
        optionList.append("Login existing", loginIcon);
        optionList.append("Help", helpIcon);
        if (message == null) {
            display.setCurrent(optionList);
        } else {
            alert.setTitle("");
            alert.setString(message);
            display.setCurrent(alert, optionList);
        }
    }

    private void handleAuthMenu(final Command command, final Displayable displayable) {
        // Only the selected index is checked, not which command arrived.
        switch (optionList.getSelectedIndex()) {
        case 0:
            showRegister(null);
            break;
        case 1:
            showLogin(null);
            break;
        case 2:
            showAuthMenu("Choose 'Register new' if you are a new player. Choose " + "'Login existing' if you have a login name " + "and password already.");
            break;
        default:
            break;
        }
    }

    public void showRegister(final String message) {
        screenState = 4;
        // Fresh fields are created on every call, so a redisplay after a validation error starts
        // with empty inputs. Name and both passwords allow at most 8 characters.
        nameField = null;
        passwordField = null;
        repeatPasswordField = null;
        nameField = new TextField("Enter name:", "", 8, TextField.EMAILADDR);
        passwordField = new TextField("Enter password:", "", 8, TextField.PASSWORD);
        repeatPasswordField = new TextField("Re-enter password:", "", 8, TextField.PASSWORD);
        clearForm(true);
        mainForm.setTitle("Register new");
        mainForm.append(nameField);
        mainForm.append(passwordField);
        mainForm.append(repeatPasswordField);
        if (message == null) {
            display.setCurrent(mainForm);
        } else {
            alert.setTitle("");
            alert.setString(message);
            display.setCurrent(alert, mainForm);
        }
    }

    /**
     * Collects every validation error into one alert instead of stopping at the first.
     */
    private void handleRegister(final Command command, final Displayable displayable) {
        final StringBuffer buffer = new StringBuffer(0);
        if (command == okCommand) {
            // Example: name and both passwords left empty. The passwords match because both are
            // empty, so the alert reads "Please enter your name.\nPlease enter password.\n". Only
            // an empty buffer lets the registration go out.
            if (!passwordField.getString().equals(repeatPasswordField.getString())) {
                buffer.append("Please enter matching passwords.\n");
            }
            if (nameField.getString().equals("")) {
                buffer.append("Please enter your name.\n");
            }
            if (passwordField.getString().equals("")) {
                buffer.append("Please enter password.\n");
            }
            if (buffer.toString().length() == 0) {
                service.register(nameField.getString(), passwordField.getString());
            } else {
                showRegister(buffer.toString());
            }
        } else if (command == cancelCommand) {
            // Cancel goes back to the auth menu, with a reminder that one of the two options is
            // required.
            showAuthMenu("You must register or login on the Playnet server.");
        }
    }

    public void showLogin(final String message) {
        screenState = 5;
        // As in showRegister, the fields are replaced so each login attempt starts blank.
        nameField = null;
        passwordField = null;
        nameField = new TextField("Enter name:", "", 8, TextField.EMAILADDR);
        passwordField = new TextField("Enter password:", "", 8, TextField.PASSWORD);
        clearForm(true);
        mainForm.setTitle("Login existing");
        mainForm.append(nameField);
        mainForm.append(passwordField);
        if (message == null) {
            display.setCurrent(mainForm);
        } else {
            alert.setTitle("");
            alert.setString(message);
            display.setCurrent(alert, mainForm);
        }
    }

    private void handleLogin(final Command command, final Displayable displayable) {
        final StringBuffer buffer = new StringBuffer(0);
        if (command == okCommand) {
            // Both checks always run, so one empty name and password gives a single alert listing
            // both problems.
            if (nameField.getString().equals("")) {
                buffer.append("Please enter your name.\n");
            }
            if (passwordField.getString().equals("")) {
                buffer.append("Please enter password.\n");
            }
            if (buffer.toString().length() == 0) {
                // The request goes to the service with no screen change here.
                service.login(nameField.getString(), passwordField.getString());
            } else {
                showLogin(buffer.toString());
            }
        } else if (command == cancelCommand) {
            showAuthMenu("You must register or login on the Playnet server.");
        }
    }

    public void showMainMenu(final String message) {
        screenState = 0;
        // Entry order is fixed: handleMainMenu maps indices 0 to 9 to Play, Stats, Inbox, Board,
        // Set Info, Preferences, Help, About, Logout and Exit.
        optionList = new List("Choose option:", List.IMPLICIT);
        optionList.setCommandListener(this);
        optionList.setTitle("Welcome " + service.getPlayerName());
        optionList.append("Play Game", startIcon);
        optionList.append("See Stats", statsIcon);
        // Unread and total counts are read once when the menu is built, so they refresh only when
        // showMainMenu runs again.
        optionList.append("Inbox (" + service.unreadCount + "/" + service.totalCount + ")", inboxIcon);
        optionList.append("Board", wallIcon);
        optionList.append("Set Info", infoIcon);
        optionList.append("Preferences", prefIcon);
        optionList.append("Help", helpIcon);
        optionList.append("About", aboutIcon);
        optionList.append("Logout", logoutIcon);
        optionList.append("EXIT", exitIcon);
        if (message == null) {
            display.setCurrent(optionList);
        } else {
            alert.setTitle("");
            alert.setString(message);
            display.setCurrent(alert, optionList);
        }
    }

    private void handleMainMenu(final Command command, final Displayable displayable) {
        switch (optionList.getSelectedIndex()) {
        case 0:
            showGameSelect(null);
            break;
        case 1:
            // With exactly one game the chooser is skipped. pendingData gets the game name so the
            // stats screen title has it, and the request goes out for gameIds[0]. With several
            // games, list state 14 lets the user pick.
            if (gameNames.length == 1) {
                pendingData = gameNames[0];
                service.requestStats(gameIds[0]);
            } else {
                showOptionList(null, "Statistics", (byte) 14);
            }
            break;
        case 2:
            showInbox(null);
            break;
        case 3:
            // Same single-game shortcut as for stats; list state 28 handles the multi-game case.
            if (gameNames.length == 1) {
                pendingData = gameNames[0];
                service.requestMessages(gameIds[0]);
            } else {
                showOptionList(null, "Board", (byte) 28);
            }
            break;
        case 4:
            showSetInfo(null);
            break;
        case 5:
            showPreferences(null);
            break;
        case 6:
            // The Help shortcut checks the length of gameHelp, not gameNames, and the multi-game
            // list still takes its entries from gameNames.
            if (gameHelp.length == 1) {
                showHelp(gameHelp[0]);
            } else {
                showOptionList(null, "Help", (byte) 22);
            }
            break;
        case 7:
            showAbout();
            break;
        case 8:
            showLogout();
            break;
        case 9:
            quit();
            break;
        default:
            break;
        }
    }

    private void showScreen(final Displayable d, final String message) {
        // A null or empty message shows the screen directly; anything else first shows an alert
        // holding it.
        if (message == null || message.equals("")) {
            display.setCurrent(d);
        } else {
            alert.setTitle("");
            alert.setString(message);
            display.setCurrent(alert, d);
        }
    }

    public void showInbox(final String message) {
        screenState = 24;
        // Messages are reloaded from the service on each call. The same array is stored in
        // pendingData so a selected row index maps back to the SavedGame behind it.
        final SavedGame[] msgs = service.loadMessages();
        pendingData = msgs;
        final List inbox = new List("Inbox", List.IMPLICIT);
        for (int i = 0; i < msgs.length; i++) {
            // Entries with seen set get the read icon, others the unread one.
            final Image icon = msgs[i].seen ? readIcon : unreadIcon;
            inbox.append(msgs[i].sender, icon);
        }
        inbox.setCommandListener(this);
        inbox.addCommand(new Command("Back", Command.BACK, 1));
        inbox.addCommand(new Command("Send message", Command.SCREEN, 1));
        inbox.addCommand(new Command("Check messages", Command.SCREEN, 1));
        // The delete commands are offered only when at least one message exists.
        if (msgs.length > 0) {
            inbox.addCommand(new Command("Delete old", Command.SCREEN, 1));
            inbox.addCommand(new Command("Delete all", Command.SCREEN, 1));
        }
        showScreen(inbox, message);
    }

    private void handleInbox(final Command command, final Displayable displayable) {
        final int selected = ((List) displayable).getSelectedIndex();
        // SELECT_COMMAND is matched by identity; the screen's own commands are matched by their
        // labels.
        if (command == List.SELECT_COMMAND) {
            showMessage(((SavedGame[]) pendingData)[selected]);
        } else if (command.getLabel().equals("Back")) {
            pendingData = null;
            showMainMenu(null);
        } else if (command.getLabel().equals("Send message")) {
            showCompose(null, null);
        } else if (command.getLabel().equals("Check messages")) {
            // The same message type constant 114 is used by handleMessageBox when it sends a
            // private message.
            service.requestMessages((byte) 114);
        } else if (command.getLabel().equals("Delete all")) {
            // Delete all passes false and Delete old passes true. The service's returned text is
            // shown as an alert over the reloaded inbox, and null or empty shows none.
            showInbox(service.clearMessages(false));
        } else if (command.getLabel().equals("Delete old")) {
            showInbox(service.clearMessages(true));
        }
    }

    public void showMessage(final SavedGame msg) {
        screenState = 27;
        final Form form = new Form("Read message");
        final DateField dateField = new DateField("Date written:", DateField.DATE_TIME);
        // The DateField shows when the message was saved, in date-and-time mode.
        dateField.setDate(msg.savedAt);
        form.append(new StringItem("[" + msg.sender + "] : ", msg.text));
        form.append(dateField);
        form.addCommand(new Command("Back", Command.BACK, 1));
        form.addCommand(new Command("Reply", Command.SCREEN, 1));
        form.addCommand(new Command("Delete", Command.SCREEN, 1));
        // The message is stored so handleMessage can reply to its sender or delete it by recordId.
        pendingData = msg;
        form.setCommandListener(this);
        // The result of saveMessage becomes the alert text, so null or an empty string shows the
        // message with no alert.
        showScreen(form, service.saveMessage(msg));
    }

    private void handleMessage(final Command command, final Displayable displayable) {
        final SavedGame msg = (SavedGame) pendingData;
        if (command.getLabel().equals("Reply")) {
            // Reply opens the composer with the sender already filled in as recipient.
            showCompose(null, msg.sender);
        } else if (command.getLabel().equals("Delete")) {
            // Deletion is by recordId, and the inbox is rebuilt with the service's result as its
            // alert.
            showInbox(service.deleteMessage(msg.recordId));
        } else if (command.getLabel().equals("Back")) {
            showInbox(null);
        }
    }

    public void showCompose(final String errorMsg, final String recipient) {
        screenState = 25;
        nameField = null;
        clearForm(true);
        mainForm.setTitle("Send message");
        // A null recipient gives an empty field. The recipient name is limited to 8 characters,
        // like the login name.
        nameField = new TextField("To:", recipient == null ? "" : recipient, 8, TextField.EMAILADDR);
        mainForm.append(nameField);
        showScreen(mainForm, errorMsg);
    }

    private void handleCompose(final Command command, final Displayable displayable) {
        if (command == cancelCommand) {
            showInbox(null);
        } else if (nameField.getString() == null || nameField.getString().equals("")) {
            showCompose("Please enter the message recipient.", null);
        } else {
            // The recipient is stored for handleMessageBox, which reads it when the body is sent.
            pendingData = nameField.getString();
            showMessageBox(null);
        }
    }

    public void showMessageBox(final String message) {
        screenState = 26;
        // The body may hold up to 500 characters of any kind.
        final TextBox textBox = new TextBox("New message", "", 500, TextField.ANY);
        textBox.addCommand(new Command("Send", Command.OK, 1));
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        showScreen(textBox, message);
    }

    private void handleMessageBox(final Command command, final Displayable displayable) {
        // Cancel is the shared cancelCommand, compared by identity; any other command here is
        // Send.
        if (command == cancelCommand) {
            pendingData = null;
            showInbox(null);
        } else {
            final TextBox textBox = (TextBox) displayable;
            // An empty body reopens the box with an alert, and the typed recipient stays in
            // pendingData.
            if (textBox.getString() == null || textBox.getString().equals("")) {
                showMessageBox("Please enter the message.");
            } else {
                // The recipient is taken from pendingData.
                final SavedGame msg = new SavedGame();
                msg.recipient = (String) pendingData;
                msg.text = textBox.getString();
                msg.savedAt = new Date();
                msg.sender = service.getPlayerName();
                // pendingData is cleared only after the send call, because msg.recipient was read
                // from it.
                service.sendMessage(msg, (byte) 114);
                pendingData = null;
            }
        }
    }

    public void showOptionList(final String message, final String header, final byte nextState) {
        // The caller picks the state, so one list serves stats (14), help (22) and boards (28).
        // Those handlers check for the Back label and otherwise use the selected index into the
        // game arrays.
        screenState = nextState;
        // One entry per game name, without images, so list index i is game i.
        optionList = new List(header, List.IMPLICIT, gameNames, null);
        optionList.setCommandListener(this);
        optionList.addCommand(new Command("Back", Command.BACK, 1));
        showScreen(optionList, message);
    }

    public void showGameSelect(final String message) {
        screenState = 13;
        privateGameField = null;
        clearForm(true);
        mainForm.setTitle("Select game: ");
        privateGameField = new TextField("Private game with: (may leave empty)", "", 8, TextField.EMAILADDR);
        // The old group is emptied before it is replaced, in the same way clearForm empties the
        // shared form.
        clearGameChoice();
        gameChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        gameChoice.setLabel("Select game: ");
        for (int i = 0; i < gameNames.length; i++) {
            gameChoice.append(gameNames[i], null);
        }
        // Selects the first game by default. If gameNames were empty this index would be out of
        // range and ChoiceGroup would throw IndexOutOfBoundsException.
        gameChoice.setSelectedIndex(0, true);
        mainForm.append(gameChoice);
        mainForm.append(privateGameField);
        showScreen(mainForm, message);
    }

    private void handleGameSelect(final Command command, final Displayable displayable) {
        // The selection is read before clearGameChoice deletes every entry, since afterwards the
        // group no longer holds it.
        final int selectedIndex = gameChoice.getSelectedIndex();
        clearGameChoice();
        if (command == okCommand) {
            final SessionState state = new SessionState();
            state.title = service.getPlayerName();
            // The typed opponent name is trimmed, so input made only of spaces becomes the empty
            // string.
            state.opponent = privateGameField.getString().trim();
            state.gameType = gameIds[selectedIndex];
            state.level = 101;
            state.timeout = service.getPollDelay();
            service.setGameState(state);
            // A subclass may supply a per-game MoveListener that receives the new state first. A
            // null result leaves sending the state to the service.
            final MoveListener listener = findGameHandler(state.gameType);
            if (listener != null) {
                listener.onMove(state);
            } else {
                service.sendGameState();
            }
        } else {
            showMainMenu(null);
        }
    }

    public void showNewGameInfo(final SessionState state) {
        // Device lights and vibration signal that a game was found. Either exception is ignored,
        // so the info screen still appears on devices that reject these calls.
        try {
            DeviceControl.setLights(0, 80);
            DeviceControl.startVibra(50, 1100L);
        } catch (IllegalArgumentException e1) {
        } catch (IllegalStateException e2) {
        }
        screenState = 7;
        clearForm(true);
        mainForm.setTitle("New game info");
        // The opponent's rating is always shown; the first-move and time-limit rows depend on
        // showFirstMove.
        mainForm.append(new StringItem("Opponent's name: ", state.opponent));
        mainForm.append(new StringItem("Opponent's rating: ", Integer.toString(state.opponentRating)));
        if (showFirstMove) {
            // 127 in playerColor marks that the local player moves first.
            mainForm.append(new StringItem("First move: ", state.playerColor == 127 ? "You " : "Opponent "));
            // The time limit shown is state.timeout in seconds; handleGameSelect fills that field
            // from getPollDelay.
            mainForm.append(new StringItem("Time limit for move: ", Integer.toString(state.timeout) + " sec"));
        }
        display.setCurrent(mainForm);
    }

    /**
     * Handles the new-game info screen (state 7): OK accepts the game, Cancel declines it.
     */
    private void handleNewGameInfo(final Command command, final Displayable displayable) {
        if (command == okCommand) {
            service.confirmGame();
        } else if (command == cancelCommand) {
            service.sendDecline();
            showMainMenu(null);
        }
    }

    public void startSearch(final String targetMessage, final TurnThread thread, final boolean showStop) {
        // The spinner runs on its own thread while it is the current screen. screenState is not
        // changed here, so commands stay routed by the previous state.
        spinner = new SpinnerCanvas(targetMessage, thread, showStop, this);
        final Thread bgThread = new Thread(spinner);
        bgThread.start();
        display.setCurrent(spinner);
    }

    public void showSearchContinue(final String msg) {
        screenState = 31;
        clearForm(true);
        // The caller's text is joined to the question with no separator, so msg must supply any
        // spacing.
        mainForm.append(msg + "Continue searching?");
        display.setCurrent(mainForm);
    }

    private void handleSearchContinue(final Command command, final Displayable displayable) {
        if (command == okCommand) {
            // OK asks the service to clear the opponent; any other command returns to the main
            // menu.
            service.clearOpponent();
        } else {
            showMainMenu(null);
        }
    }

    public void showExit(final String exitMsg) {
        screenState = 12;
        // A separate form is used instead of mainForm, and in state 12 its one OK command, like
        // any other command, ends the MIDlet.
        final Form form = new Form("EXIT");
        form.append(new StringItem("EXIT\n", exitMsg));
        form.addCommand(new Command("OK", Command.OK, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void handleExit(final Command command, final Displayable displayable) {
        quit();
    }

    public void showPreferences(final String message) {
        screenState = 15;
        clearForm(true);
        // Both settings fall back to 0 if the service throws while reading them.
        int settingMoveTimeout = 0;
        int settingPeriod = 0;
        try {
            settingMoveTimeout = service.getMoveTimeout();
            settingPeriod = service.getPollFrequency();
        } catch (Exception e) {
        }
        // The gauge is interactive with a maximum of 60, so a stored timeout above 60 cannot be
        // shown as it is.
        moveTimeGauge = new Gauge("Max move time", true, 60, settingMoveTimeout);
        final String[] periods = new String[] { "Fast ", "Slow " };
        periodChoice = new ChoiceGroup("Move check period", ChoiceGroup.EXCLUSIVE, periods, null);
        // Only an exact match with getFastPeriod selects Fast. Any other stored value, including
        // the fallback 0 unless the fast period is 0, selects Slow.
        if (settingPeriod == getFastPeriod()) {
            periodChoice.setSelectedIndex(0, true);
        } else {
            periodChoice.setSelectedIndex(1, true);
        }
        mainForm.setTitle("Preferences");
        mainForm.append(moveTimeGauge);
        mainForm.append(periodChoice);
        showScreen(mainForm, message);
    }

    private void handlePreferences(final Command command, final Displayable displayable) {
        String error = null;
        if (command == okCommand) {
            final int moveTimeout = moveTimeGauge.getValue();
            // Index 0 is Fast, matching the order of the periods array in showPreferences.
            final short period = periodChoice.getSelectedIndex() == 0 ? getFastPeriod() : getSlowPeriod();
            try {
                service.saveSettings(moveTimeout, period);
                // Settings are reloaded right after saving. Any exception from either call becomes
                // an alert over the main menu, and Cancel skips both and shows no alert.
                service.loadSettings();
            } catch (Exception e) {
                error = "Application error!";
            }
        }
        // The preference widgets are dropped whichever command arrived, since showPreferences
        // always builds new ones.
        moveTimeGauge = null;
        periodChoice = null;
        showMainMenu(error);
    }

    public void showSetInfo(final String message) {
        screenState = 3;
        // Each field allows up to 32 characters; the phone field takes a phone-number constraint.
        emailField = new TextField("Enter your email:", "", 32, TextField.ANY);
        phoneField = new TextField("Enter your phone:", "", 32, TextField.PHONENUMBER);
        greetingField = new TextField("Enter your greeting:", "", 32, TextField.ANY);
        clearForm(true);
        try {
            // Stored values are loaded, copied into the fields with empty defaults, and then
            // released with clearPrefs. If any step throws, the fields keep what was set up to
            // that point.
            service.loadPrefs();
            emailField.setString(service.getStringPref("EMAIL", ""));
            phoneField.setString(service.getStringPref("PHONE", ""));
            greetingField.setString(service.getStringPref("GREET", ""));
            service.clearPrefs();
        } catch (Exception e) {
        }
        mainForm.setTitle("Set Info");
        mainForm.append(emailField);
        mainForm.append(phoneField);
        mainForm.append(greetingField);
        showScreen(mainForm, message);
    }

    private void handleSetInfo(final Command command, final Displayable displayable) {
        if (command == okCommand) {
            final String email = emailField.getString();
            final String phone = phoneField.getString();
            final String greet = greetingField.getString();
            // OK passes all three strings to the service without checking them, and the screen is
            // not changed here.
            service.updateProfile(email, phone, greet);
        } else {
            showMainMenu(null);
        }
    }

    private void handleGameListSelect(final Command command, final Displayable displayable) {
        final int selected = optionList.getSelectedIndex();
        if (command.getLabel().equals("Back")) {
            showMainMenu(null);
        } else {
            // The game name is kept for the board title that showBoard builds from pendingData.
            pendingData = gameNames[selected];
            service.requestMessages(gameIds[selected]);
        }
    }

    public void showBoard(final Vector items) {
        screenState = 29;
        // The title casts pendingData to String, so a board must be requested only after a game
        // name was stored by handleMainMenu or handleGameListSelect.
        final Form form = new Form(((String) pendingData) + " " + "Board");
        form.setCommandListener(this);
        for (int i = 0; i < items.size(); i++) {
            // Every element of the Vector must be a SavedGame; each becomes one line showing its
            // sender and text.
            final SavedGame msg = (SavedGame) items.elementAt(i);
            form.append(new StringItem("[" + msg.sender + "] : ", msg.text));
        }
        form.addCommand(new Command("Back", Command.BACK, 1));
        form.addCommand(new Command("Send", Command.SCREEN, 1));
        showScreen(form, null);
    }

    private void handleBoard(final Command command, final Displayable displayable) {
        // Send opens the composer; Back and any other command return to the main menu.
        if (command.getLabel().equals("Send")) {
            showBoardCompose(null);
        } else {
            showMainMenu(null);
        }
    }

    public void showBoardCompose(final String message) {
        screenState = 30;
        final TextBox textBox = new TextBox("New message", "", 500, TextField.ANY);
        textBox.addCommand(new Command("Send", Command.OK, 1));
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        showScreen(textBox, message);
    }

    private void handleBoardCompose(final Command command, final Displayable displayable) {
        if (command.getLabel().equals("Send")) {
            final TextBox textBox = (TextBox) displayable;
            // A board post has the player as sender, an empty recipient and the current time, and
            // is sent with chatType as its type.
            final SavedGame msg = new SavedGame(service.getPlayerName(), "", textBox.getString(), new Date());
            service.sendMessage(msg, chatType);
        } else {
            showMainMenu(null);
        }
    }

    private void handleHelpList(final Command command, final Displayable displayable) {
        final int selected = optionList.getSelectedIndex();
        if (command.getLabel().equals("Back")) {
            showMainMenu(null);
        } else {
            // The selected list index goes straight into gameHelp, the array that holds one help
            // text per game.
            showHelp(gameHelp[selected]);
        }
    }

    public void showHelp(final String helpContent) {
        screenState = 23;
        // Only OK stays on the form, and in state 23 it returns to the main menu.
        clearForm(false);
        mainForm.setTitle("Help");
        mainForm.append(new StringItem("", helpContent));
        display.setCurrent(mainForm);
    }

    private void handleDismiss(final Command command, final Displayable displayable) {
        showMainMenu(null);
    }

    private void handleStatsList(final Command command, final Displayable displayable) {
        final int selected = optionList.getSelectedIndex();
        if (command.getLabel().equals("Back")) {
            showMainMenu(null);
        } else {
            // The name is stored for the title that showStats builds from pendingData.
            pendingData = gameNames[selected];
            service.requestStats(gameIds[selected]);
        }
    }

    public void showStats(final String message, final String rank, final int points, final int level) {
        screenState = 2;
        clearForm(false);
        // As with showBoard, pendingData must hold the selected game name when this runs.
        mainForm.setTitle(((String) pendingData) + " " + "Statistics");
        mainForm.append(new StringItem("Rank: ", rank));
        mainForm.append(new StringItem("Points: ", Integer.toString(points)));
        mainForm.append(new StringItem("Level: ", Integer.toString(level)));
        showScreen(mainForm, message);
    }

    private void handleStatsDismiss(final Command command, final Displayable displayable) {
        showMainMenu(null);
    }

    public void showAbout() {
        screenState = 19;
        final StringBuffer buf = new StringBuffer();
        // Names are joined with " & " only between entries; for example {"Chess", "Checkers"}
        // gives "Chess & Checkers".
        for (int i = 0; i < gameNames.length; i++) {
            buf.append(gameNames[i]);
            if (i + 1 < gameNames.length) {
                buf.append(" & ");
            }
        }
        clearForm(false);
        mainForm.setTitle("About");
        mainForm.append(new StringItem("Game name: ", buf.toString()));
        mainForm.append(new StringItem("Version: ", getVersion()));
        mainForm.append(new StringItem("Released: ", getReleaseDate()));
        // The expiry line is left out if the trial check throws.
        try {
            mainForm.append(new StringItem("Number of days until expiration: ", Long.toString(service.getTrialDaysLeft())));
        } catch (Exception e) {
        }
        mainForm.append(new StringItem("Web: ", "Playnet Mobile"));
        display.setCurrent(mainForm);
    }

    private void handleAboutDismiss(final Command command, final Displayable displayable) {
        showMainMenu(null);
    }

    public void showLogout() {
        screenState = 17;
        clearForm(true);
        mainForm.setTitle("Logout");
        // Only OK on this screen erases the stored login; Cancel returns to the main menu.
        mainForm.append(new StringItem("INFO: ", "Erase your login information? " + "(only if you need to change login name)"));
        display.setCurrent(mainForm);
    }

    private void handleLogout(final Command command, final Displayable displayable) {
        if (command == okCommand) {
            try {
                // The id is cleared and then read back. The auth menu opens only if neither call
                // throws; otherwise the logout screen stays current.
                service.setPlayerId("");
                service.getPlayerId();
                showAuthMenu("You must register or login on the Playnet server.");
            } catch (Exception e) {
            }
        } else {
            showMainMenu(null);
        }
    }

    private void clearForm(final boolean showCancel) {
        // Returns early before initComponents has run or after releaseAll, because there is no
        // form yet.
        if (mainForm == null) {
            return;
        }
        // Items are deleted from the last index down, so the indices still to be deleted stay
        // valid.
        for (int i = mainForm.size(); i-- > 0;) {
            mainForm.delete(i);
        }
        // Adding a command the form already has does nothing, so OK is present once. Cancel is
        // added or removed to match showCancel.
        mainForm.addCommand(okCommand);
        if (showCancel) {
            mainForm.addCommand(cancelCommand);
        } else {
            mainForm.removeCommand(cancelCommand);
        }
        System.gc();
    }

    private void clearGameChoice() {
        if (gameChoice == null) {
            return;
        }
        // Deletes from the end for the same index reason as clearForm.
        for (int i = gameChoice.size(); i-- > 0;) {
            gameChoice.delete(i);
        }
        System.gc();
    }

    private void clearOptionList() {
        if (optionList == null) {
            return;
        }
        for (int i = optionList.size(); i-- > 0;) {
            optionList.delete(i);
        }
        System.gc();
    }

    /**
     * Builds the shared widgets every screen depends on. display must already be set, because
     * loadImages calls display.isColor().
     */
    public void initComponents() {
        loadImages();
        nameField = new TextField("Enter name:", "", 8, TextField.EMAILADDR);
        passwordField = new TextField("Enter password:", "", 8, TextField.PASSWORD);
        repeatPasswordField = new TextField("Re-enter password:", "", 8, TextField.PASSWORD);
        emailField = new TextField("Enter your email:", "", 32, TextField.ANY);
        phoneField = new TextField("Enter your phone:", "", 32, TextField.PHONENUMBER);
        greetingField = new TextField("Enter your greeting:", "", 32, TextField.ANY);
        privateGameField = new TextField("Private game with: (may leave empty)", "", 8, TextField.EMAILADDR);
        alert = new Alert("Connecting..");
        // The alert stays up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        gameChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        optionList = new List("", List.IMPLICIT);
        optionList.setCommandListener(this);
        // mainForm starts with both OK and Cancel; each screen later sets its own pair through
        // clearForm.
        mainForm = new Form("");
        mainForm.setCommandListener(this);
        mainForm.addCommand(okCommand);
        mainForm.addCommand(cancelCommand);
    }

    private void loadImages() {
        // Icons load only on colour displays. On monochrome screens they stay null, and the lists
        // show text entries.
        if (display.isColor()) {
            // An IOException on any file skips the files after it, which leaves those icons null,
            // and list entries with a null icon show as text only.
            try {
                registerIcon = Image.createImage("/i/reg.png");
                loginIcon = Image.createImage("/i/login.png");
                helpIcon = Image.createImage("/i/help.png");
                startIcon = Image.createImage("/i/start.png");
                statsIcon = Image.createImage("/i/stats.png");
                inboxIcon = Image.createImage("/i/inbox.png");
                infoIcon = Image.createImage("/i/info.png");
                prefIcon = Image.createImage("/i/pref.png");
                aboutIcon = Image.createImage("/i/about.png");
                logoutIcon = Image.createImage("/i/logout.png");
                exitIcon = Image.createImage("/i/exit.png");
                unreadIcon = Image.createImage("/i/unread.png");
                readIcon = Image.createImage("/i/read.png");
                wallIcon = Image.createImage("/i/wall.png");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Drops every shared widget so it can be reclaimed. After this, any show method that uses
     * mainForm, optionList or alert needs initComponents to run again.
     */
    public void releaseAll() {
        releaseImages();
        clearOptionList();
        clearGameChoice();
        // clearForm must run while mainForm is still set, because it returns early once the field
        // is null.
        clearForm(true);
        nameField = null;
        passwordField = null;
        repeatPasswordField = null;
        emailField = null;
        phoneField = null;
        greetingField = null;
        privateGameField = null;
        alert = null;
        okCommand = null;
        cancelCommand = null;
        gameChoice = null;
        optionList = null;
        mainForm = null;
        System.gc();
    }

    private void releaseImages() {
        registerIcon = null;
        loginIcon = null;
        helpIcon = null;
        startIcon = null;
        statsIcon = null;
        inboxIcon = null;
        infoIcon = null;
        prefIcon = null;
        aboutIcon = null;
        logoutIcon = null;
        exitIcon = null;
        unreadIcon = null;
        readIcon = null;
        wallIcon = null;
        System.gc();
    }

    public abstract short getLevel();

    public abstract String getVersion();

    public abstract String getReleaseDate();

    public abstract String getDownloadUrl();

    /**
     * The two periods are the values written by handlePreferences and compared in showPreferences
     * for the Slow and Fast choices.
     */
    public abstract short getSlowPeriod();

    public abstract short getFastPeriod();

    public abstract int getTrialDays();

    /**
     * Returns the handler that handleGameSelect hands a new game's state to. Returning null makes
     * that method send the state to the service instead.
     */
    public abstract MoveListener findGameHandler(final int gameId);

    public abstract void dispatchGame(final SessionState session);

    /**
     * Public accessors let outside code reach the display and service without the private fields.
     */
    public Display getDisplay() {
        return display;
    }

    public void sendGameState() {
        service.sendGameState();
    }

    /**
     * Shows a screen without changing screenState, so its commands go to the handler of the last
     * recorded state.
     */
    public void showDisplayable(final Displayable displayable) {
        display.setCurrent(displayable);
    }
}
