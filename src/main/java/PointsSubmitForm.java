/*
 * Shows the progress of a points submission and handles its commands, while ScoreTimerTask
 * performs the network request. The first OK or Try Again press sets submitStarted to 1, and the
 * timer counts ticks from there, sends the request, then either returns to the menu or swaps OK
 * for Try Again. attempts ignores repeat presses until the timer or Cancel resets it to 0.
 */
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class PointsSubmitForm extends Form implements CommandListener
{
    HttpConnection connection;
    Command okCommand, retryCommand;
    /**
     * submitStarted is 0 until a press, then ScoreTimerTask raises it by one per tick.
     */
    int attempts, submitStarted;
    private Command cancelCommand;
    GameMID game;

    PointsSubmitForm(GameMID game)
    {
        super("Submit Points");
        this.game = game;
        okCommand = new Command("OK", Command.SCREEN, 1);
        retryCommand = new Command("Try Again", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        // Only Cancel is attached here; after a failed request ScoreTimerTask replaces OK with Try
        // Again.
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == cancelCommand)
        {
            // Cancel empties the form, drops OK and Try Again, and resets attempts, so the next
            // submission starts from a blank form.
            while (size() > 0) 
			{
				delete(size() - 1);
			} 
            removeCommand(okCommand);
    
            removeCommand(retryCommand);
     
            GameMID.gameState = 2;

            game.display.setCurrent(game.gameMenu);
    
            attempts = 0;
            return;
        }
        
        if (c == okCommand)
        {
            attempts++;
            // Only the first press after a reset starts a submission; later presses only raise
            // attempts.
            if (attempts == 1)
            {
                submitStarted = 1; 

                append("Submitting your score please wait...");
            }
        }
        else if (c == retryCommand)
        { 
            attempts++;
            if (attempts == 1)
            {    
                // Resetting to 1 restarts the timer's count, which is past 10 after a failure and
                // would not reach 10 again.
                submitStarted = 1;
                // Keeps the first item, the "Connection Failed" message left by ScoreTimerTask,
                // and removes anything after it.
                while (size() > 1)
                {
                    delete(size() - 1);
                }
         
                append("Submitting your score please wait..."); 
            }
        }
    }
}
