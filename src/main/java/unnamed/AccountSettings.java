/*
 * Holds one account's mail and push settings as public mutable fields. Defaults come partly from
 * fixed values and partly from strings looked up through Localizer. One constructor builds those
 * defaults and the other copies an existing instance. Further on/off options are packed into
 * flagBits and reached through setFlag and hasFlag.
 */
package unnamed;

public final class AccountSettings
{
    public int maxRetries;
    public String signature;
    public boolean signatureEnabled;
    public boolean notifications;
    public boolean confirmDelete;
    public boolean useSsl;
    public boolean useSmtpAuth;
    public boolean keepOnServer;
    public boolean vibrate;
    public int weekdayStartPush;
    public int weekdayStopPush;
    public int weekendStartPush;
    public int weekendStopPush;
    /**
     * Extra option bits; each int given to setFlag or hasFlag is widened to long and used as a
     * mask over them.
     */
    public long flagBits;
    public byte defaultPriority;
    public byte contentEncoding;
    public byte syncMode;
    public byte pollMode;
    public byte folderMode;

    public AccountSettings()
    {
        maxRetries = 7;
        signature = Localizer.getString("settings.mail.signature");
        signatureEnabled = true;
        notifications = true;
        confirmDelete = false;
        useSsl = false;
        useSmtpAuth = false;
        keepOnServer = false;
        vibrate = false;
        // Each push boundary is the localized string parsed as a decimal integer and multiplied by
        // 60, so a value of 8 is stored as 480; a string that is not an integer makes
        // Integer.parseInt throw NumberFormatException and construction fail.
        weekdayStartPush = Integer.parseInt(Localizer.getString("wdaysStartPushValue")) * 60;
        weekdayStopPush = Integer.parseInt(Localizer.getString("wdaysStopPushValue")) * 60;
        weekendStartPush = Integer.parseInt(Localizer.getString("wendsStartPushValue")) * 60;
        weekendStopPush = Integer.parseInt(Localizer.getString("wendsStopPushValue")) * 60;
        flagBits = 0L;
        defaultPriority = 100;
        contentEncoding = 0;
        syncMode = 2;
        pollMode = 1;
        folderMode = 0;
    }

    /**
     * Assigns the same defaults first, including the Localizer lookups and parsing, then
     * overwrites every field from settings; a null argument throws NullPointerException at the
     * first copy.
     */
    public AccountSettings(final AccountSettings settings)
    {
        maxRetries = 7;
        signature = Localizer.getString("settings.mail.signature");
        signatureEnabled = true;
        notifications = true;
        confirmDelete = false;
        useSsl = false;
        useSmtpAuth = false;
        keepOnServer = false;
        vibrate = false;
        weekdayStartPush = Integer.parseInt(Localizer.getString("wdaysStartPushValue")) * 60;
        weekdayStopPush = Integer.parseInt(Localizer.getString("wdaysStopPushValue")) * 60;
        weekendStartPush = Integer.parseInt(Localizer.getString("wendsStartPushValue")) * 60;
        weekendStopPush = Integer.parseInt(Localizer.getString("wendsStopPushValue")) * 60;
        flagBits = 0L;
        defaultPriority = 100;
        contentEncoding = 0;
        syncMode = 2;
        pollMode = 1;
        folderMode = 0;
        maxRetries = settings.maxRetries;
        // Shares the same String object, and because strings are immutable a later assignment on
        // either instance does not affect the other.
        signature = settings.signature;
        notifications = settings.notifications;
        confirmDelete = settings.confirmDelete;
        useSsl = settings.useSsl;
        useSmtpAuth = settings.useSmtpAuth;
        keepOnServer = settings.keepOnServer;
        vibrate = settings.vibrate;
        weekdayStartPush = settings.weekdayStartPush;
        weekdayStopPush = settings.weekdayStopPush;
        weekendStartPush = settings.weekendStartPush;
        weekendStopPush = settings.weekendStopPush;
        defaultPriority = settings.defaultPriority;
        contentEncoding = settings.contentEncoding;
        syncMode = settings.syncMode;
        pollMode = settings.pollMode;
        folderMode = settings.folderMode;
        flagBits = settings.flagBits;
        signatureEnabled = settings.signatureEnabled;
    }

    public final void setFlag(final int flag, final boolean bool)
    {
        // ORs the mask in only when hasFlag reports it absent and XORs it out only when present;
        // with mask 4 and flagBits 0, true gives 4 and a later false gives 0 again.
        if (bool && !hasFlag(flag)) flagBits |= (long)flag;
        else if (!bool && hasFlag(flag)) flagBits ^= (long)flag;
    }

    public final boolean hasFlag(final int flag)
    {
        // Tests for any shared bit: a mask of 6 against flagBits 2 ANDs to 2, so the result is
        // true even though bit 4 is clear.
        return (flagBits & (long)flag) > 0L;
    }
}
