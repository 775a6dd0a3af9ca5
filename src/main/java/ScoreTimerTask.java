/*
 * Runs on the GameMID timer every 100 ms, refreshing the menu or repainting the race canvas
 * according to nextState. While gameState is 11 it also performs the points submission that
 * PointsSubmitForm requests. The form sets submitStarted to 1, and this task counts ticks; at 10
 * it opens an HTTP connection carrying the player's name, score, email and team name. It then
 * clears the form and returns to the menu, or offers Try Again if the request failed.
 */
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ScoreTimerTask extends TimerTask
{
    private GameMID game;
	
	ScoreTimerTask(GameMID game)
    {
        this.game = game;	
    }
	
	public final void run()
    {
        if (game.gameMenu.nextState == 0)
        {
            game.gameMenu.refresh();
        }
        else if (game.gameMenu.nextState == 2)
        {
            game.gameCanvas.repaint();
        }
        
        if (GameMID.gameState == 11) 
        {
            PointsSubmitForm pointsForm = game.pointsForm;
            // Count ticks after the submit was requested before connecting
            if (pointsForm.submitStarted > 0)
            	pointsForm.submitStarted++;
            // Starting from 1, the count reaches 10 nine ticks later, about 900 ms after the
            // press.
            if (pointsForm.submitStarted == 10)
            { 
                try
                {
                    // Spaces in the name become underscores; the other values are appended as they
                    // are, and the country value is the text "null".
                    pointsForm.connection = (HttpConnection) Connector.open(new StringBuffer("http://www.scores.example/backend/scoresubmission.asp?game=AcesRaces&name=").append(pointsForm.game.submitForm.playerName.replace(' ', '_'))
                                            .append("&score=").append(pointsForm.game.gameMenu.score).append("&series=N60").append("&email=")
                                            .append(pointsForm.game.submitForm.playerEmail).append("&country=").append((String) null).append("&UID=").append(pointsForm.game.profile.teamName)
                                            .toString());                
                    // Sends the request and blocks this timer thread until a reply or an
                    // exception; the code is not checked, so any reply counts as success.
                    pointsForm.connection.getResponseCode();
                    while (pointsForm.size() > 0) 
                    {
                        pointsForm.delete(pointsForm.size() - 1); 
                    }
                    pointsForm.removeCommand(pointsForm.okCommand);
                    pointsForm.removeCommand(pointsForm.retryCommand);
                    // Returning the form to state 2 and showing the menu ends the submission; the
                    // count in submitStarted is left as it is.
                    GameMID.gameState = 2;
                    pointsForm.game.display.setCurrent(pointsForm.game.gameMenu);
                    return; 
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // On any failure Try Again replaces OK and attempts goes back to 0, so
                    // PointsSubmitForm accepts the next press.
                    pointsForm.removeCommand(pointsForm.okCommand);
                    pointsForm.addCommand(pointsForm.retryCommand);
                    while (pointsForm.size() >= 1) 
                    {
                        pointsForm.delete(pointsForm.size() - 1); 
                    }
                    pointsForm.attempts = 0; 
                    pointsForm.append("Connection Failed\n");
                    return;
                }
            }
            // While in state 11 the menu refresh below is skipped.
            return;
        }
        // Outside state 11 the menu is refreshed on every tick, in addition to the refresh or
        // repaint above.
        game.gameMenu.refresh();
    }
}
