/*
 * Collects the player's name and email for a score submission and encodes the high-score table
 * with the player info for DerbyStore2. The constructor prefills the fields from game.playerInfo.
 * OK checks both fields and returns to the menu with gameState 99999; Cancel returns with
 * gameState 2. submit sorts the menu's top-score arrays in place, encodes the first six entries,
 * rebuilds game.playerInfo, appends it, and saves the result.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class ScoreSubmitForm extends Form implements CommandListener
{
	private GameMID game;
	String lastSubmitted, encodedScores;
    private String swapName, remainingInfo;
    /**
     * Up to four "::"-separated pieces of playerInfo; index 0 is the name and index 1 the email.
     */
    private String[] infoParts = new String[4];
    private int swapScore, swapCount;
    String playerName, playerEmail;
    private TextField nameField, emailField;
    private Command okCommand, cancelCommand;

	ScoreSubmitForm(GameMID game)
    {
        super("Submit Your Score");
        this.game = game;
        okCommand = new Command("OK", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        
        nameField = new TextField("*Your name:", "", 15, 0); 
        emailField = new TextField("*Email:", "", 30, 0); 

        if(game.playerInfo != null && game.playerInfo != "")
        { 
            
            remainingInfo = game.playerInfo;

            int i = 0;
            // Splits on "::" at most four times, and text after the last separator is not kept.
            // For example, "Name::mail::null::[1200]" yields "Name", "mail" and "null" and stops
            // with "[1200]" left over; "::::::" yields three empty strings.
            while (i < infoParts.length && remainingInfo.indexOf("::") != -1)
            {
                infoParts[i] = remainingInfo.substring(0, remainingInfo.indexOf("::"));
                remainingInfo = remainingInfo.substring(remainingInfo.indexOf("::") + 2);
                i++;
                
            }
            
            nameField.setString(infoParts[0]);
            emailField.setString(infoParts[1]);
        }
        addCommand(okCommand);
        addCommand(cancelCommand);
        
        append(nameField);
        append(emailField);
                    
        setCommandListener(this);
    
    }
	
	public final void commandAction(Command c, Displayable d)
    {
        if (c == okCommand) 
        {
        	// Both fields must be non-empty; otherwise an alert that waits for dismissal is shown,
        	// after which the display returns to this form.
        	if(nameField.getString().length() != 0 && emailField.getString().length() != 0)
        	{
	            // The values are only kept here; nothing is saved until submit runs.
	            playerName = nameField.getString();
	            playerEmail = emailField.getString();
	            GameMID.gameState = 99999;
	            game.display.setCurrent(game.gameMenu);
	        }
	        else
	        { 
				Alert infoBox = new Alert("");
				infoBox.setString("Please fill the fields marked with '*'");  
				infoBox.setType(AlertType.INFO);
				infoBox.setTimeout(Alert.FOREVER);
				game.display.setCurrent(infoBox);
			}	
        }
        else if (c == cancelCommand)
        { 
            GameMID.gameState = 2;

            game.display.setCurrent(game.gameMenu); 
        }
    }
	
	public final void submit() 
    {
        // With submitting set, the current field text is used and copied into infoParts; otherwise
        // the name and email parsed in the constructor are reused.
        if (game.gameMenu.submitting)
        {
        	playerName = nameField.getString();
	        playerEmail = emailField.getString();
	        infoParts[0] = nameField.getString();
            infoParts[1] = emailField.getString();
        }
        else
        {
        	playerName = infoParts[0];
	        playerEmail = infoParts[1];
        }
        // A descending bubble sort that moves each name with its score so the pairs stay aligned,
        // ending early after a pass with no swaps. For example, scores 10, 30, 20 become 30, 20,
        // 10 after the first pass, and the second pass makes no swap and breaks.
        for (int i = 0; i < game.gameMenu.topScores.length; i++)
        {
            swapCount = 0;

            for (int j = 0; j < game.gameMenu.topScores.length - i - 1; j++)
            {
                if (game.gameMenu.topScores[j] < game.gameMenu.topScores[j + 1])
                {
                    swapScore = game.gameMenu.topScores[j];
                    swapName = game.gameMenu.topNames[j];
                    game.gameMenu.topScores[j] = game.gameMenu.topScores[j + 1];
                    game.gameMenu.topNames[j] = game.gameMenu.topNames[j + 1];
                    game.gameMenu.topScores[j + 1] = swapScore;
                    game.gameMenu.topNames[j + 1] = swapName;
                    swapCount++;
                }
            }

            if (swapCount == 0)
            {
                break;
            }

        }

        // Needs at least six entries in both arrays; each pair gets its own two delimiters, so
        // names A to F with score 0 produce the part of the DerbyStore2 seed before "$".
        encodedScores = new StringBuffer(String.valueOf(game.gameMenu.topNames[0])).append("@").append(game.gameMenu.topScores[0])    
        .append("/").append(game.gameMenu.topNames[1]).append("*").append(game.gameMenu.topScores[1])
        .append("~").append(game.gameMenu.topNames[2]).append("^").append(game.gameMenu.topScores[2])
        .append("(").append(game.gameMenu.topNames[3]).append(")").append(game.gameMenu.topScores[3])
        .append("!").append(game.gameMenu.topNames[4]).append("#").append(game.gameMenu.topScores[4])
        .append("%").append(game.gameMenu.topNames[5]).append("&").append(game.gameMenu.topScores[5])
        .toString();
        
        // Appending a null String writes the text "null", so the third part is always that word;
        // the current score goes last in brackets, as in "Name::mail::null::[1200]".
        game.playerInfo = new StringBuffer(String.valueOf(playerName)).append("::").append(playerEmail).append("::").append((String) null).append("::[").append(game.gameMenu.score).append("]").toString();
        // "$" separates the table from the player info, the same layout as the DerbyStore2 seed.
        encodedScores = new StringBuffer(String.valueOf(encodedScores)).append("$").append(game.playerInfo).toString();           
        DerbyStore2.save(encodedScores);
    }
}
