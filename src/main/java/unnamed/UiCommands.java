/*
 * Defines the application's shared MIDP Command objects as interface constants. Each has a label
 * looked up through Localizer, a command type and a priority. The constants are created once, in
 * textual order, when the interface is first initialized, so Localizer must already return strings
 * at that point. Several constants come from static helper methods that each return one labeled
 * command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface UiCommands
{
    /**
     * The second constructor argument is the MIDP command type (1 SCREEN, 2 BACK, 3 CANCEL, 4 OK,
     * 7 EXIT) and the third the priority, where a lower number marks a more important command.
     */
    Command aboutCommand = new Command(Localizer.getString("commandAbout"), 1, 9);
    /**
     * acceptCommand, agreeCommand, doneCommand, signInCommand and the settings command use OK
     * type.
     */
    Command acceptCommand = new Command(Localizer.getString("license_page.button_label.accept"), 4, 1);
    Command addBccCommand = new Command(Localizer.getString("commandAddBCC"), 1, 6);
    Command addContactsCommand = new Command(Localizer.getString("commandAddContacts"), 1, 1);
    Command agreeCommand = new Command(Localizer.getString("commandAgree"), 4, 1);
    /**
     * Along with closeBackCommand, the only commands of BACK type.
     */
    Command backCommand = new Command(Localizer.getString("commandBack"), 2, 1);
    Command callCommand = initCallCommand();
    /**
     * cancelCommand, declineCommand and noCommand are the CANCEL-type commands.
     */
    Command cancelCommand = new Command(Localizer.getString("commandCancel"), 3, 10);
    Command checkUpdateCommand = new Command(Localizer.getString("commandCheckForUpdate"), 1, 5);
    Command clearAttachmentCommand = new Command(Localizer.getString("commandClearAttachment"), 1, 5);
    /**
     * closeBackCommand and closeMenuCommand share a label but differ in type, BACK versus SCREEN,
     * so the device may place them differently.
     */
    Command closeBackCommand = new Command(Localizer.getString("commandClose"), 2, 1);
    Command closeMenuCommand = new Command(Localizer.getString("commandClose"), 1, 1);
    Command contactsCommand = new Command(Localizer.getString("commandContacts"), 1, 4);
    Command declineCommand = new Command(Localizer.getString("license_page.button_label.decline"), 3, 2);
    /**
     * deleteCommand and deleteMenuCommand share label and type and differ only in priority, 2
     * versus 1.
     */
    Command deleteCommand = new Command(Localizer.getString("commandDelete"), 1, 2);
    Command deleteMenuCommand = new Command(Localizer.getString("commandDelete"), 1, 1);
    Command deleteMarkedCommand = new Command(Localizer.getString("commandDeleteMarked"), 1, 2);
    Command doneCommand = new Command(Localizer.getString("commandDone"), 4, 2);
    Command sendToCommand = new Command(Localizer.getString("commandSendTo"), 1, 3);
    /**
     * Priorities 98 and 99 put minimize and exit after the other commands; exit is the only
     * EXIT-type command.
     */
    Command minimizeCommand = new Command(Localizer.getString("commandMinimize"), 1, 98);
    Command exitCommand = new Command(Localizer.getString("commandExit"), 7, 99);
    Command forwardCommand = new Command(Localizer.getString("commandForward"), 1, 6);
    Command generalSettingsCommand = new Command(Localizer.getString("commandGeneralSettings"), 1, 4);
    Command hideCommand = initHideCommand();
    Command infoCommand = new Command(Localizer.getString("commandInfo"), 1, 3);
    Command manageAccountCommand = initManageAccountCommand();
    Command markMessagesCommand = new Command(Localizer.getString("commandMarkMessages"), 1, 6);
    Command markReadCommand = new Command(Localizer.getString("commandMarkRead"), 1, 8);
    Command markUnreadCommand = new Command(Localizer.getString("commandMarkUnread"), 1, 8);
    Command moveToCommand = new Command(Localizer.getString("commandMoveTo"), 1, 9);
    Command moveMarkedCommand = new Command(Localizer.getString("commandMoveMarked"), 1, 1);
    Command nextCommand = new Command(Localizer.getString("commandNext"), 1, 3);
    Command nextMailCommand = new Command(Localizer.getString("commandNextMail"), 1, 3);
    Command noCommand = new Command(Localizer.getString("commandNo"), 3, 2);
    Command okCommand = new Command(Localizer.getString("commandOk"), 1, 2);
    Command playCommand = new Command(Localizer.getString("commandPlay"), 1, 1);
    Command previousCommand = new Command(Localizer.getString("commandPrevious"), 1, 4);
    Command refreshDataCommand = new Command(Localizer.getString("commandRefreshData"), 1, 3);
    Command registerCommand = new Command(Localizer.getString("commandRegister"), 1, 1);
    /**
     * replyCommand and replyMenuCommand share a label but use priorities 10 and 4.
     */
    Command replyCommand = new Command(Localizer.getString("commandReply"), 1, 10);
    Command replyMenuCommand = new Command(Localizer.getString("commandReply"), 1, 4);
    Command replyAllCommand = new Command(Localizer.getString("commandReplyAll"), 1, 5);
    Command saveCommand = new Command(Localizer.getString("commandSave"), 1, 6);
    Command savePimCommand = initSavePimCommand();
    Command saveSenderCommand = new Command(Localizer.getString("commandSaveSender"), 1, 7);
    Command searchCommand = new Command(Localizer.getString("commandSearch"), 1, 1);
    Command sendCommand = new Command(Localizer.getString("commandSend"), 1, 5);
    Command sendAndReceiveCommand = new Command(Localizer.getString("commandSendnreceive"), 1, 11);
    Command sendLogCommand = new Command(Localizer.getString("commandSendLog"), 1, 2);
    Command settingsCommand = initSettingsCommand();
    Command detailCommand = initDetailCommand();
    Command signInCommand = new Command(Localizer.getString("commandSignIn"), 4, 1);
    Command smsCommand = new Command(Localizer.getString("commandSMS"), 1, 6);
    Command viewLogCommand = initViewLogCommand();
    Command yesCommand = new Command(Localizer.getString("commandYes"), 1, 2);
    /**
     * Each constant is one shared instance, so a command handler can recognize it by reference
     * comparison.
     */
    Command goUrlCommand = initGoUrlCommand();
    Command downloadAttachmentCommand = initDownloadAttachmentCommand();

    /**
     * The helpers are called from the field initializers above, so they run during interface
     * initialization and must not read constants declared after the field being set, which would
     * still be null.
     */
    static Command initCallCommand() {
        final Command command = new Command(Localizer.getString("commandBack"), 1, 1);
        final Command command2 = new Command(Localizer.getString("commandCall"), 1, 5);
        return command2;
    }

    static Command initHideCommand() {
        final Command command = new Command(Localizer.getString("commandGetFull"), 1, 1);
        final Command command2 = new Command(Localizer.getString("commandHide"), 1, 1);
        return command2;
    }

    static Command initManageAccountCommand() {
        final Command command = new Command(Localizer.getString("commandLocalDelete"), 1, 5);
        final Command command2 = new Command(Localizer.getString("commandLogSettings"), 1, 3);
        final Command command3 = new Command(Localizer.getString("commandManageAccount"), 1, 1);
        return command3;
    }

    static Command initSavePimCommand() {
        final Command command = new Command(Localizer.getString("commandSaveHere"), 1, 3);
        final Command command2 = new Command(Localizer.getString("commandSavePIM"), 1, 4);
        return command2;
    }

    static Command initSettingsCommand() {
        final Command command = new Command(Localizer.getString("commandSetPriority"), 1, 2);
        // The returned settings command has OK type and priority 12.
        final Command command2 = new Command(Localizer.getString("commandSettings"), 4, 12);
        return command2;
    }

    static Command initDetailCommand() {
        final Command command = new Command(Localizer.getString("contacts"), 1, 3);
        final Command command2 = new Command(Localizer.getString("commandDetail"), 1, 1);
        return command2;
    }

    static Command initViewLogCommand() {
        final Command command = new Command(Localizer.getString("commandView"), 1, 2);
        final Command command2 = new Command(Localizer.getString("commandViewLog"), 1, 1);
        return command2;
    }

    static Command initGoUrlCommand() {
        final Command command = new Command(Localizer.getString("commandEditCall"), 1, 1);
        final Command command2 = new Command(Localizer.getString("commandGoURL"), 1, 1);
        return command2;
    }

    static Command initDownloadAttachmentCommand() {
        final Command command = new Command(Localizer.getString("commandReadMore"), 1, 1);
        final Command command2 = new Command(Localizer.getString("commandRefreshAccount"), 1, 3);
        final Command command3 = new Command(Localizer.getString("commandDownloadAttachment"), 1, 2);
        return command3;
    }
}
