/*
 * Adds a score-upload flow to a menu screen. loadResources puts a score-table entry into the page
 * list, and choosing that entry with OK sets stage 0 and state 12, so prepareScreen builds a
 * dialog page for the current stage. The stage field drives a chain of dialogs: stage 0 shows the
 * id with Next and Exit, and stage 1 starts a background thread that posts the id and name over
 * HTTP. That thread moves stage to 2 with two returned scores, or to 3 on any failure. Next from
 * stage 0 goes to stage 1, while Next from any later stage, or Exit, sets state 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class PuzzleDecks extends BaseScreen
{
    public PuzzleDecks()
    {
        super(new DanceGameCanvas(), true, true, new int[] { 0x00FFFFFF, 0x0 });
        super.fillColor = 0x004F4F4F;
        super.scrollY = 0;
        super.layout = 7;
        super.layoutMode = 1;
        // Screens narrower than 150 pixels get the small proportional font so the dialog text
        // fits; wider screens keep the inherited font.
        if(super.canvas.getWidth() < 150)
            super.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        super.foreColor = 0x00FFFFFF;
    }

    public final void loadResources()
    {
        // pageTexts is indexed by stage, so pageTexts[0] to pageTexts[3] hold the text for stages
        // 0 to 3 in prepareScreen.
        scoreTableTitle = super.canvas.strings[27];
        pageTexts = (new String[] {
            super.canvas.strings[28], super.canvas.strings[29], super.canvas.strings[30], super.canvas.strings[31]
        });
        // The score-table entry goes in before Exit: at index four, or five when the record store "s"
        // can be opened without creating it, because the menu then starts with Continue.
        int index = 4;
        try
        {
            // The store is opened only to test that it exists and is closed at once; a missing
            // store throws, which leaves index at 4.
            RecordStore store = RecordStore.openRecordStore("s", false);
            store.closeRecordStore();
            index++;
        }
        catch(Exception e) { }
        super.page = BaseScreen.withPageTitle(super.page, scoreTableTitle, index);
    }

    /**
     * Each handled branch sets state and clears canvas.busy; other commands go to the base class.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // OK only restarts the upload flow when the selected option in the dialog's page data is
        // the entry labelled with scoreTableTitle.
        if(command == super.okCommand && ((String[])((DialogCanvas)displayable).pageData[1])[((int[])((DialogCanvas)displayable).pageData[2])[0]].equals(scoreTableTitle))
        {
            stage = 0;
            super.state = 12;
            super.canvas.busy = false;
        } else
        if(command == nextCommand)
        {
            // Next is the only way from stage 0 into stage 1, which starts the upload on the next
            // prepareScreen.
            if(stage == 0)
            {
                stage = 1;
                super.state = 12;
                super.canvas.busy = false;
            } else
            {
                // Stages 2 and 3 both offer only Next, so this branch closes the flow after a
                // result or an error.
                super.state = 1;
                super.canvas.busy = false;
            }
        } else
        if(command == exitCommand)
        {
            super.state = 1;
            super.canvas.busy = false;
        } else
        {
            super.commandAction(command, displayable);
        }
    }

    public final void prepareScreen()
    {
        if(super.state == 12)
        {
            String s = "";
            String title = scoreTableTitle;
            // The title is centred, for example width 176 and titleWidth 80 give titleX (176 - 80)
            // / 2 = 48. A title wider than the screen gives a negative titleX, which is clamped to
            // 0 and flagged with titleOffset -1.
            int titleWidth = super.canvas.textWidth(title);
            int titleX = (super.canvas.getWidth() - titleWidth) / 2;
            int titleOffset;
            if(titleX < 0)
            {
                titleX = 0;
                titleOffset = -1;
            } else
            {
                titleOffset = 0;
            }
            Object buttons[][] = null;
            // Message text is wrapped to the screen width minus 5 in every stage.
            if(stage == 0)
            {
                // The "#0" placeholder in the first page text is replaced by the id, both mapped
                // through the charMap.
                String message = DialogCanvas.formatMessage(pageTexts[0], super.canvas.mapText("#0", super.charMap), super.canvas.mapText("" + super.ids[0], super.charMap));
                s = super.canvas.wrapText(message, super.canvas.getWidth() - 5);
                buttons = (new Object[][] {
                    makeButton(super.labels[41], nextCommand),
                    makeAltButton(super.labels[0], exitCommand)
                });
            } else
            if(stage == 1)
            {
                // Stage 1 shows a single blank button with no command, so the user cannot leave
                // while the upload thread runs.
                s = super.canvas.wrapText(pageTexts[1], super.canvas.getWidth() - 5);
                buttons = (new Object[][] {
                    makeButton("", null)
                });
                // Posts the score in the background and shows the ranking or an error when done
                class ScoreUpload implements Runnable {

                    /**
                     * Runs on its own thread and reports back only through the stage, state,
                     * canvas.busy and score fields, the same way the command handlers hand control
                     * back.
                     */
                    public final void run()
                    {
                        HttpConnection connection = null;
                        OutputStream out = null;
                        DataInputStream in = null;
                        try
                        {
                            // The upload starts only after a fixed three-second pause, so the
                            // stage 1 page is visible first.
                            Thread.sleep(3000L);
                            connection = (HttpConnection)Connector.open("http://topscores.example/servlet/TopScoreServlet/posttopscore");
                            String name = texts[0];
                            // An unencoded name is rewritten one character at a time, taking the
                            // first character of the charMap entry for each character code.
                            if(!encoded)
                            {
                                String mapped = "";
                                for(int j = 0; j < name.length(); j++)
                                    mapped = mapped + charMap[name.charAt(j)].charAt(0);

                                name = mapped;
                            }
                            // The body is a constant int, the id from ids[0] and the name as
                            // modified UTF, built in memory so Content-Length can be set before
                            // the stream opens.
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            DataOutputStream data = new DataOutputStream(buffer);
                            data.writeInt(71);
                            data.writeInt(ids[0]);
                            data.writeUTF(name);
                            data.flush();
                            byte payload[] = buffer.toByteArray();
                            buffer.close();
                            data.close();
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + " Profile/" + System.getProperty("microedition.profiles") + " Configuration/" + System.getProperty("microedition.configuration"));
                            connection.setRequestProperty("Content-Length", Integer.toString(payload.length));
                            out = connection.openOutputStream();
                            out.write(payload);
                            int responseCode = connection.getResponseCode();
                            // A non-200 reply is turned into an exception so it takes the same
                            // stage 3 path as a network failure.
                            if(responseCode != HttpConnection.HTTP_OK)
                            {
                                throw new IOException();
                            } else
                            {
                                in = connection.openDataInputStream();
                                firstScore = in.readInt();
                                secondScore = in.readInt();
                                // A value of -1 in either score counts as a refused request and
                                // also leads to stage 3.
                                if(firstScore == -1 || secondScore == -1)
                                    throw new IOException();
                                stage = 2;
                                state = 12;
                                canvas.busy = false;
                            }
                        }
                        catch(Exception e)
                        {
                            // Any exception, including a failed sleep or open, ends here with
                            // stage 3.
                            stage = 3;
                            state = 12;
                            canvas.busy = false;
                        }
                        // Each close is in its own try, because a stream that was never opened is
                        // null and would otherwise stop the remaining closes.
                        try
                        {
                            out.close();
                        }
                        catch(Exception e) { }
                        try
                        {
                            in.close();
                        }
                        catch(Exception e) { }
                        try
                        {
                            connection.close();
                        }
                        catch(Exception e) { }
                    }
                }
                new Thread(new ScoreUpload()).start();
            } else
            if(stage == 2)
            {
                // Replaces "#0" with firstScore and then "#1" with secondScore, both mapped
                // through the charMap like the id in stage 0.
                String message = DialogCanvas.formatMessage(pageTexts[2], super.canvas.mapText("#0", super.charMap), super.canvas.mapText("" + firstScore, super.charMap));
                message = DialogCanvas.formatMessage(message, super.canvas.mapText("#1", super.charMap), super.canvas.mapText("" + secondScore, super.charMap));
                s = super.canvas.wrapText(message, super.canvas.getWidth() - 5);
                buttons = (new Object[][] {
                    makeButton(super.labels[41], nextCommand)
                });
            } else
            if(stage == 3)
            {
                s = super.canvas.wrapText(pageTexts[3], super.canvas.getWidth() - 5);
                buttons = (new Object[][] {
                    makeButton(super.labels[41], nextCommand)
                });
            }
            super.canvas.kind = 10;
            // The int array carries the text height, titleWidth, titleX and titleOffset computed
            // above, beside the heading, title, wrapped text and buttons.
            super.canvas.pageData = (new Object[] {
                super.heading, title, s, buttons, new int[] {
                    0, super.canvas.textHeight(s), 0, titleWidth, titleX, titleOffset, 0
                }
            });
            super.canvas.showNotify();
        } else
        {
            super.prepareScreen();
        }
    }

    /**
     * Clears the screen to black and draws a bar centred on it, one tenth of the height tall.
     */
    public final void paintTransition(Graphics g, int progress)
    {
        g.setColor(0);
        g.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
        int barWidth = super.canvas.getWidth() - 5;
        // The fill width uses 8-bit fixed point; with progress 50 and barWidth 171, (50 << 8) /
        // 100 is 128, and 128 * 171 >> 8 gives 85 columns.
        int filled = ((progress << 8) / 100) * barWidth >> 8;
        int barHeight = super.canvas.getHeight() / 10;
        int left = (super.canvas.getWidth() - barWidth) / 2;
        int top = (super.canvas.getHeight() - barHeight) / 2;
        for(int x = 0; x < filled; x++)
        {
            // shade runs from 0 to just under 256 across the bar, so the colour moves from (128,
            // 0, 128) towards (255, 128, 255). At x = 85 of 171, shade is 127 and the colour is
            // (191, 63, 191).
            int shade = (x << 8) / barWidth;
            g.setColor(128 + ((127 * shade) >> 8), 0 + ((128 * shade) >> 8), 128 + ((127 * shade) >> 8));
            g.drawLine(left + x, top, left + x, top + barHeight);
        }

    }

    private String scoreTableTitle;
    private String pageTexts[];
    /**
     * Written both by the command handlers and by the upload thread; prepareScreen reads it to
     * pick which page to build.
     */
    private int stage;
    /**
     * Both commands have blank labels and are told apart by reference in commandAction.
     */
    private Command nextCommand = new Command("", Command.SCREEN, 0);
    private Command exitCommand = new Command("", Command.SCREEN, 0);
    /**
     * Filled by the upload thread before stage becomes 2 and shown in the stage 2 message.
     */
    private int firstScore;
    private int secondScore;
}
