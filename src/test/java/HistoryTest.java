/*
 * Tests the History applet the way its host would run it. A stub serves kb.txt, description.txt
 * and frames.txt from src/main/webapp; the test then clicks toolbar buttons and checks what is
 * displayed. Each frame in frames.txt holds four integers: the bold run's start and length in the
 * description, then the KB excerpt's start and length. assertShows checks one frame's excerpt,
 * bold pattern and position against the screen, while shown() works backwards from the screen to a
 * frame index so that playback can be followed. Components are found by walking the container tree
 * for a label text or a button icon description.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Before;
import org.junit.Test;

/** Drives History as its host does, over the sample history in src/main/webapp. */
public class HistoryTest {
	private static final File WEB = new File( "src/main/webapp" );

	private History applet;
	private String kb;
	private int[][] frames;

	@Before
	public void open() throws Exception {
		// Decoding as US-ASCII gives one char per byte, so the offsets in frames.txt index kb
		// directly.
		kb = new String( Files.readAllBytes( new File( WEB, "kb.txt" ).toPath() ), "US-ASCII" );
		try( Scanner s = new Scanner( new File( WEB, "frames.txt" ) ) ) {
			// The first integer is the frame count, followed by four integers per frame.
			frames = new int[ s.nextInt() ][ 4 ];
			for( int[] row : frames ) for( int j = 0; j < 4; j++ ) row[ j ] = s.nextInt();
		}
		final Map<String, String> params = new HashMap<>();
		params.put( "history", "kb.txt" );
		params.put( "description", "description.txt" );
		params.put( "frames", "frames.txt" );
		final URL base = WEB.toURI().toURL();
		// Construction, init and start all run on the event thread, and invokeAndWait ensures the
		// applet is started before any test begins.
		SwingUtilities.invokeAndWait( () -> {
			applet = new History();
			applet.setStub( new AppletStub() {
				public boolean isActive() { return true; }
				public URL getDocumentBase() { return base; }
				public URL getCodeBase() { return base; }
				public String getParameter( String name ) { return params.get( name ); }
				public AppletContext getAppletContext() { return null; }
				public void appletResize( int width, int height ) {}
			} );
			applet.init();
			applet.start();
		} );
	}

	@Test
	public void opensOnFrameOne() throws Exception {
		assertShows( 0 );
	}

	@Test
	public void stepForwardStopsAtTheLastFrame() throws Exception {
		for( int i = 1; i < frames.length; i++ ) {
			click( "StepForward24.gif" );
			assertShows( i );
		}
		click( "StepForward24.gif" );
		assertShows( frames.length - 1 );
	}

	@Test
	public void stepBackStopsAtFrameOne() throws Exception {
		click( "StepForward24.gif" );
		click( "StepForward24.gif" );
		click( "StepBack24.gif" );
		assertShows( 1 );
		click( "StepBack24.gif" );
		click( "StepBack24.gif" );
		assertShows( 0 );
	}

	@Test
	public void rewindReturnsToFrameOne() throws Exception {
		click( "StepForward24.gif" );
		click( "StepForward24.gif" );
		click( "Rewind24.gif" );
		assertShows( 0 );
	}

	/** Play rewinds, then shows each frame in turn, on the event thread; a second click must not start a second playback. */
	@Test
	public void playShowsEachFrameInTurn() throws Exception {
		final boolean[] offThread = { false };
		// Sets the flag if any description edit happens off the event thread.
		description().addUndoableEditListener( e -> offThread[ 0 ] |= !SwingUtilities.isEventDispatchThread() );
		// Stepping forward first makes the rewind at the start of play visible as a change from
		// index 1 to index 0.
		click( "StepForward24.gif" );
		click( "Play24.gif" );
		// The second click arrives while play is running; a second playback would make the frame
		// order or spacing checks below fail.
		click( "Play24.gif" );
		final int[] seen = new int[ 1 ];
		long since = 0, end = System.currentTimeMillis() + 10000;
		// prev starts at 1 because index 1 is showing; each pass polls until the display leaves
		// prev, then expects exactly frame i.
		for( int i = 0, prev = 1; i < frames.length; prev = i++ ) {
			do {
				assertTrue( "play did not reach the last frame", System.currentTimeMillis() < end );
				Thread.sleep( 10 );
				SwingUtilities.invokeAndWait( () -> seen[ 0 ] = shown() );
			} while( seen[ 0 ] == prev );
			assertEquals( i, seen[ 0 ] );
			// From the second frame on, frames must be at least 400 ms apart; if frame 1 appeared
			// at 1000 ms, frame 2 must not appear before 1400 ms.
			if( i > 0 ) assertTrue( "frame " + ( i + 1 ) + " came early", System.currentTimeMillis() - since >= 400 );
			since = System.currentTimeMillis();
		}
		assertFalse( "play changed the description off the event thread", offThread[ 0 ] );
	}

	/** Frame i (zero-based) is what a user sees: its KB excerpt, its description bold, its position. */
	private void assertShows( int i ) throws Exception {
		assertEquals( excerpt( i ), code() );
		assertEquals( bold( i ), bold() );
		// The position field is one-based, so frame 0 shows "1".
		assertEquals( String.valueOf( i + 1 ), find( applet.getContentPane(), JTextField.class ).getText() );
	}

	/** The frame whose excerpt and bold part are shown, or -1. */
	private int shown() {
		try {
			String code = code(), bold = bold();
			// Returns -1 mid-transition, when the excerpt and bold pattern belong to different
			// frames.
			for( int i = 0; i < frames.length; i++ ) if( code.equals( excerpt( i ) ) && bold.equals( bold( i ) ) ) return i;
			return -1;
		}
		catch( Exception e ) { throw new RuntimeException( e ); }
	}

	private String excerpt( int i ) {
		// For a frame with excerpt start 10 and length 5, this returns kb characters 10 to 14.
		return kb.substring( frames[ i ][ 2 ], frames[ i ][ 2 ] + frames[ i ][ 3 ] );
	}

	/** The description's bold characters as '+', the others as '.', for frame i and as shown. */
	private String bold( int i ) {
		StringBuilder b = new StringBuilder();
		// The length follows the current description; bold start 3 and length 2 over 6 characters
		// gives "...++.".
		for( int c = 0, n = description().getLength(); c < n; c++ )
			b.append( c >= frames[ i ][ 0 ] && c < frames[ i ][ 0 ] + frames[ i ][ 1 ] ? '+' : '.' );
		return b.toString();
	}

	private String bold() {
		StyledDocument doc = description();
		StringBuilder b = new StringBuilder();
		for( int c = 0; c < doc.getLength(); c++ )
			b.append( StyleConstants.isBold( doc.getCharacterElement( c ).getAttributes() ) ? '+' : '.' );
		return b.toString();
	}

	private StyledDocument description() {
		return pane( "Description" ).getStyledDocument();
	}

	private String code() throws Exception {
		StyledDocument doc = pane( "KB content" ).getStyledDocument();
		return doc.getText( 0, doc.getLength() );
	}

	/** The text pane under the label of that text. */
	private JTextPane pane( String label ) {
		JLabel l = find( applet.getContentPane(), JLabel.class, label );
		// Only the label's parent is searched, so the pane must sit in the same container as its
		// label.
		return find( l.getParent(), JTextPane.class );
	}

	private void click( String icon ) throws Exception {
		AbstractButton b = find( applet.getContentPane(), AbstractButton.class, icon );
		// doClick runs on the event thread, and the call returns only after the button's listeners
		// have run.
		SwingUtilities.invokeAndWait( b::doClick );
	}

	private static <T extends Component> T find( Container c, Class<T> type ) {
		return find( c, type, null );
	}

	/** The first component of that type in the tree, whose label text or icon description ends in text if one is given. */
	private static <T extends Component> T find( Container c, Class<T> type, String text ) {
		for( Component k : c.getComponents() ) {
			// Depth-first search in component order. Suffix matching lets an icon description that
			// is a full path or URL match on its file name.
			if( type.isInstance( k ) && ( text == null || name( k ).endsWith( text ) ) ) return type.cast( k );
			if( k instanceof Container ) {
				T t = find( (Container)k, type, text );
				if( t != null ) return t;
			}
		}
		return null;
	}

	private static String name( Component k ) {
		if( k instanceof JLabel ) return ( (JLabel)k ).getText();
		if( k instanceof AbstractButton && ( (AbstractButton)k ).getIcon() instanceof ImageIcon )
			return String.valueOf( ( (ImageIcon)( (AbstractButton)k ).getIcon() ).getDescription() );
		return "";
	}
}
