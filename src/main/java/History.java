import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class History extends JApplet implements ActionListener,Runnable {

	private JPanel panel1 = new JPanel(); //panel for buttons
	private JSplitPane split1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true); //split for text, mark_text

	private JButton bBack;
	private JButton bStepBack;
	private JButton bStepForeward;
	private JButton bPlay;

	private JTextField tPosition = new JTextField();

	private JTextPane tDescription = new JTextPane(); //mark translation
	private JTextPane tCode = new JTextPane(); //original text
	
	//frames
	private int[][] frames;
	private int currentFrame;
	private int maxFrames;
	private Thread player;

	//StyleDocuments
	private StyledDocument docCode;
	private StyledDocument docDesc;

	//---------------------------------------------------------------------------------------------------

	public void actionPerformed( ActionEvent e ) {
		Object s = e.getSource();
		if( s == bBack ) back();
		else if( s == bStepBack ) stepBack();
		else if( s == bStepForeward ) foreward();
		else if( s == bPlay ) play();

		// The field shows a one-based position. Play returns at once; its thread sets the field as it steps.
		tPosition.setText(String.valueOf(currentFrame+1));
	}

	private void back() {
		// On the first frame nothing is re-styled.
		if( currentFrame > 0 ) {
			deemph();
			currentFrame = 0;
			emph();
		}
	}

	//for deemphasizing prev. part of text
	private void deemph() {//Deemph execution
		// style is the shared default Style; styleCode is a new unnamed one, so each keeps its font.
		Style style = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE); //get style

		StyleConstants.setFontFamily(style, "SanSerif"); 	//set font
		StyleConstants.setFontSize( style, 14 );			//set fontsize
		StyleConstants.setBackground( style, Color.white ); //set bgcolor
		StyleConstants.setBold( style, false); 				//set bold

		Style styleCode = StyleContext.getDefaultStyleContext().addStyle(null, null); //new style
		StyleConstants.setFontFamily( styleCode, "Courier" ); 	//set font
		StyleConstants.setFontSize( styleCode, 14 );		 		//set fontsie
		StyleConstants.setBackground( styleCode, Color.white ); //set bgcolor
		StyleConstants.setBold( styleCode, false); 					//set bold

		// Each frame row is {description offset, description length, code offset, code length},
		// and setCharacterAttributes takes offset then length.
		tCode.getStyledDocument().setCharacterAttributes(frames[currentFrame][2], frames[currentFrame][3], styleCode, false);
		tDescription.getStyledDocument().setCharacterAttributes(frames[currentFrame][0], frames[currentFrame][1], style, false);
	}

	public void destroy() {
	}

	//for emphasizing next part of text
	private void emph() {//Emph execution
		Style style = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);//get style

		StyleConstants.setFontFamily( style, "Arial" ); 				//set font
		StyleConstants.setFontSize( style, 14 ); 							//set fonsize
		StyleConstants.setBackground( style, new Color( 200, 200, 255 ) ); //set bgcolor
		StyleConstants.setBold( style, true); 							//set bold

		Style styleCode = StyleContext.getDefaultStyleContext().addStyle(null, null); //new style
		StyleConstants.setFontFamily( styleCode, "Courier" ); 		//set font
		StyleConstants.setFontSize( styleCode, 14 ); 						//set fontsie
		StyleConstants.setBackground( styleCode, new Color( 200, 200, 255 ) ); //set bgcolor
		StyleConstants.setBold( styleCode, true ); 							 //set bold

		try{
			// The code pane is cleared and then refilled with only the current frame's code
			// excerpt, styled as emphasized.
			tCode.getStyledDocument().remove(0, tCode.getStyledDocument().getLength());
			tCode.getStyledDocument().insertString(0,docCode.getText( frames[currentFrame][2], frames[currentFrame][3] ),styleCode);
			tDescription.getStyledDocument().setCharacterAttributes(frames[currentFrame][0], frames[currentFrame][1], style, false);
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		// The excerpt starts at offset 0, so the caret goes to the top. The description caret
		// moves to the highlighted start so it scrolls into view.
		tCode.setCaretPosition( 0 );
		tDescription.setCaretPosition( frames[currentFrame][0] );
	}

	private void foreward() {
		// This bound keeps currentFrame a valid row. At the last frame the call does nothing.
		if( currentFrame < maxFrames-1 ) {
			deemph();
			currentFrame++;
			emph();
		}
	}

	public void init() {
		try {
			initComponents();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		// This runs even if building the components failed, since that exception is only printed.
		loadText( getParameter( "history" ), getParameter( "description" ), getParameter( "frames" ) );
	}

	private void initComponents() throws MalformedURLException {
		getContentPane().add( panel1, BorderLayout.SOUTH ); //buttonPanel
		getContentPane().add( split1, BorderLayout.CENTER ); //description and KB content

		bBack = new JButton( new ImageIcon( new URL( getDocumentBase(), "Rewind24.gif" ) ) );
		bStepBack = new JButton( new ImageIcon( new URL( getDocumentBase(), "StepBack24.gif" ) ) );
		bStepForeward = new JButton( new ImageIcon( new URL( getDocumentBase(), "StepForward24.gif" ) ) );
		bPlay = new JButton( new ImageIcon( new URL( getDocumentBase(), "Play24.gif" ) ) );

		Container panelTran = new JPanel(); //mark translation
			panelTran.setLayout(new BorderLayout());
			panelTran.add(new JLabel("Description",SwingConstants.CENTER), BorderLayout.NORTH);
			JComponent panelScrollT = new JScrollPane(tDescription);
			panelTran.add(panelScrollT,BorderLayout.CENTER);
			split1.setLeftComponent(panelTran);

		Container panelText = new JPanel(); //original text
			panelText.setLayout(new BorderLayout());
			panelText.add(new JLabel("KB content",SwingConstants.CENTER), BorderLayout.NORTH);
			panelText.add(new JScrollPane(tCode));
			split1.setRightComponent(panelText);

		tPosition.setPreferredSize( new Dimension( 40, 20 ) );
		panelScrollT.setMinimumSize( new Dimension( 250, 180 ) );

		panel1.add( bBack );
		panel1.add( bStepBack );

		panel1.add( tPosition );
		panel1.add( bPlay );
		panel1.add( bStepForeward );

		bBack.addActionListener( this );
		bStepBack.addActionListener( this );
		bPlay.addActionListener( this );
		bStepForeward.addActionListener( this );

		initStylesForTextPane( tDescription );
		initStylesForTextPane( tCode );
		tDescription.setEditable( false );
		tCode.setEditable( false );
		tPosition.setEditable( false );
		docCode = tCode.getStyledDocument();
		docDesc = tDescription.getStyledDocument();
	}

	//initialization of styles
	protected void initStylesForTextPane( JTextPane textPane ) {
		Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle( StyleContext.DEFAULT_STYLE );
		Style style = textPane.addStyle("regular", defaultStyle);
		StyleConstants.setFontFamily( style, "Arial" );
		StyleConstants.setFontSize( style, 12 );

		Style styleCode = textPane.addStyle("courier", defaultStyle);
		StyleConstants.setFontFamily( styleCode, "Courier" );
		StyleConstants.setFontSize( styleCode, 12 );

		Style styleEm = textPane.addStyle("regularemph", style );
		StyleConstants.setBold( styleEm, true );
		StyleConstants.setBackground( styleEm, Color.blue );

		Style styleCodeEm = textPane.addStyle("courieremph", styleCode );
		StyleConstants.setBold( styleCodeEm, true );
		StyleConstants.setBackground( styleCodeEm, Color.blue );
	}

	//setting text from appropriate files
	private void loadText( String historyFile, String descriptionFile, String framesFile ) {
		try {
			tCode.setPage( new URL( getDocumentBase(), historyFile ) );
			tDescription.setPage( new URL( getDocumentBase(), descriptionFile ) );
			docCode = tCode.getStyledDocument();
			// From here on tCode shows a document that emph rewrites with one excerpt per frame,
			// while docCode keeps the full text loaded from the page, so the code offsets in
			// frames index docCode.
			tCode.setStyledDocument(docDesc);
			parse( framesFile );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
	}

	private void parse( String data ) throws IOException {
		JEditorPane jed = new JTextPane();
		jed.setPage( new URL( getDocumentBase(), data ) );
		// Expected input: a frame count, then four integers per frame, all whitespace-separated.
		// nval is a double, so the casts truncate.
		StreamTokenizer st = new StreamTokenizer( new BufferedReader( new StringReader( jed.getText() ) ) );
		st.nextToken();
		maxFrames = (int)st.nval;
		// The array is sized from the first number, so later indexing stays within it only if the
		// file supplies that many rows.
		frames = new int[ maxFrames ][ 4 ];
		for( int i = 0; i < maxFrames; i++ ) {
			for( int j = 0; j < 4; j++ ) {
				st.nextToken();
				frames[ i ][ j ] = (int)st.nval;
			}
		}

		// This matches currentFrame 0 shown one-based.
		tPosition.setText("1");
	}

	private void play() {
		// One playback at a time: a click while it runs leaves it running.
		if( player == null || !player.isAlive() ) {
			player = new Thread( this );
			player.start();
		}
	}

	//functional thread
	public void run() {
		// Playback rewinds, then steps every 750 ms, on the event thread as the buttons do, and shows
		// the position. The last pass only waits, because foreward stops at the final frame.
		SwingUtilities.invokeLater( () -> { back(); tPosition.setText(String.valueOf(currentFrame+1)); } );
		for( int i = 0; i < maxFrames; i++ ) {
			try {
				Thread.sleep( 750 );
			}
			catch( InterruptedException e ) {
				e.printStackTrace();
			}
			SwingUtilities.invokeLater( () -> { foreward(); tPosition.setText(String.valueOf(currentFrame+1)); } );
			repaint();
		}
	}

	public void start() {
		// This relies on init having loaded frames; a failed load leaves frames null and
		// deemph throws. A restart first removes the emphasis of the frame it was on.
		deemph();
		currentFrame = 0;
		emph();
		tPosition.setText("1");
	}

	private void stepBack() {
		if( currentFrame > 0 ) {
			deemph();
			currentFrame--;
			emph();
		}
	}

	public void stop() {
	}
}
