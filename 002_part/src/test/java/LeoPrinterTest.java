/*
 * Starts the printer's real main in port mode with a font on its own thread, then finds its window
 * by title. Each test plays the Leo by connecting to port 8889 and sending ISO-8859-1 text, and it
 * watches the window's TextArea and title. The title is "Leo III printer" while a Leo is connected
 * and gains " - inactive" once the connection closes, so tests wait on the title to know the
 * printer's state. The window is shared by every test.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Permission;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the printer's real main in port mode and plays the Leo's part on port 8889. */
public class LeoPrinterTest{
	private static Frame w;
	private static TextArea ta;

	@BeforeClass
	public static void start() throws Exception{
		new Thread(()->LeoPrinter.main(new String[]{"-","Serif","12"})).start();
		// The frame is assigned inside the condition; 100 tries of 50 ms allow about 5 seconds.
		waitFor(()->(w=frame())!=null);
		ta=(TextArea)w.getComponent(0);
	}
	private static Frame frame(){
		for(Frame f:Frame.getFrames())
			if(String.valueOf(f.getTitle()).startsWith("Leo III printer")) return f;
		return null;
	}
	private static void waitFor(BooleanSupplier b) throws InterruptedException{
		for(int i=0;!b.getAsBoolean();i++){
			assertTrue("timed out",i<100);
			Thread.sleep(50);
		}
	}
	private static Socket leo() throws Exception{
		Socket s[]={null};
		waitFor(()->{
			try{
				s[0]=new Socket("localhost",8889);
			}catch(IOException refused){
			}
			return s[0]!=null;
		});
		// The title change confirms the printer has accepted this connection before any text is
		// sent.
		waitFor(()->w.getTitle().equals("Leo III printer"));
		return s[0];
	}
	private static void send(OutputStream o,String text) throws Exception{
		// ISO-8859-1 sends the pound sign as one byte, as the Leo's text would arrive.
		o.write(text.getBytes("ISO-8859-1"));
		o.flush();
	}
	private static void close(Socket s) throws Exception{
		s.close();
		waitFor(()->w.getTitle().equals("Leo III printer - inactive"));
		assertTrue(ta.getText().endsWith("\nLeo III has closed the connection\n"));
	}
	private static void space() throws Exception{
		KeyEvent e=new KeyEvent(ta,KeyEvent.KEY_TYPED,0,0,KeyEvent.VK_UNDEFINED,' ');
		EventQueue.invokeAndWait(()->{
			// Listeners are called directly on the event thread, with no real keyboard event.
			for(KeyListener l:ta.getKeyListeners()) l.keyTyped(e);
		});
	}
	private static void window(int id) throws Exception{
		EventQueue.invokeAndWait(()->w.dispatchEvent(new WindowEvent(w,id)));
	}

	@Test
	public void startOpensWindowWithFontAndClosingExits() throws Exception{
		assertEquals("Leo III printer - inactive",w.getTitle());
		assertEquals("Serif",w.getFont().getName());
		assertEquals(12,w.getFont().getSize());
		// Connecting and closing first leaves the window idle before it is closed.
		close(leo());
		int exit[]={-1};
		System.setSecurityManager(new SecurityManager(){
			public void checkPermission(Permission p){}
			public void checkExit(int status){
				exit[0]=status;
				throw new SecurityException();
			}
		});
		try{
			window(WindowEvent.WINDOW_CLOSING);
		}catch(Exception e){
		}finally{
			System.setSecurityManager(null);
		}
		assertEquals(0,exit[0]);
	}
	@Test
	public void printsThroughTableAndClearsPageAfter66Lines() throws Exception{
		Socket s=leo();
		assertEquals("",ta.getText());
		send(s.getOutputStream(),"AZ09+:.=*'%><(),;p\u00a3hgtea\n");
		// Every input character gives one output character: p and the pound sign both print as a
		// pound sign, and h, g, t, e and a print as the last five characters.
		String line="AZ09+:.=*'%><(),;££½→Ю‼ \n";
		waitFor(()->ta.getText().equals(line));
		close(s);
		s=leo();
		send(s.getOutputStream(),"RESET\n");
		waitFor(()->ta.getText().equals("RESET\n"));
		// A linger of 0 resets the connection instead of closing it normally, and the printer must
		// still turn inactive.
		s.setSoLinger(true,0);
		close(s);
		s=leo();
		// 65 two-character lines fill 130 characters; the 66th line clears the page, leaving only
		// "END".
		send(s.getOutputStream(),"L\n".repeat(65));
		waitFor(()->ta.getText().length()==130);
		send(s.getOutputStream(),"END\n");
		waitFor(()->ta.getText().equals("END\n"));
		close(s);
	}
	@Test
	public void spaceAndIconifyingSuspendAndResume() throws Exception{
		Socket s=leo();
		OutputStream o=s.getOutputStream();
		space();
		assertTrue(ta.getText().contains("Suspended"));
		// Text sent while suspended is discarded, and a second space clears the page.
		send(o,"DROPPED\n");
		Thread.sleep(300);
		assertFalse(ta.getText().contains("DROPPED"));
		space();
		assertEquals("",ta.getText());
		window(WindowEvent.WINDOW_ICONIFIED);
		assertTrue(ta.getText().contains("Suspended"));
		window(WindowEvent.WINDOW_DEICONIFIED);
		send(o,"SHOWN\n");
		// Iconifying suspends as a space does, and after deiconifying new text follows the
		// "Suspended" notice and its row of stars.
		waitFor(()->ta.getText().endsWith("Suspended\n**************\nSHOWN\n"));
		close(s);
	}
}
