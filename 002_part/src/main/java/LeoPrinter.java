/*
 * Displays bytes read from a file or from TCP connections on port 8889 as printed pages in a
 * window. The constructor builds the frame and fills a 256-entry byte-to-character table, then
 * loops. Each pass reads input in chunks, maps every byte through the table and appends the text,
 * clearing the area every 66 newlines. Window and key callbacks flip the volatile visible flag,
 * which the read loop checks.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class LeoPrinter implements WindowListener,KeyListener{
	private static final int WIDTH=650;
	private static final int HEIGHT=600;
	private Frame w;
	private TextArea ta;
	private Font f;
	/**
	 * Each read takes at most 104 bytes, and b1 holds the converted characters of one read.
	 */
	private byte b0[]= new byte[104];
	private char b1[]= new char[1024];
	/**
	 * Bytes with no explicit entry print as a space.
	 */
	private char conv[]=new char[256];
	private volatile boolean visible=true, alive=true;
	private PrintStream out=System.out;
	private InputStream in;
	
	private void display(){
		w.setVisible(true);
		
	}
	private LeoPrinter(String[] args)throws IOException{
		if(args.length >=3){
			f=new Font(args[1],Font.PLAIN,Integer.parseInt(args[2]));
		}else{
			f= new Font("MonoSpaced",Font.PLAIN,10);
		}
		ta= new TextArea("Leo III Analex Special Printer\n\n",WIDTH,HEIGHT,TextArea.SCROLLBARS_NONE);
		w= new Frame("Leo III printer - inactive");
		w.setSize(WIDTH,HEIGHT);
		w.setFont(f);
		w.add(ta);
		ta.addKeyListener(this);
		w.addWindowListener(this);
		w.setVisible(true);
		// define characters arrays
		for(int i=0; i< 256;i++) conv[i]=' ';
		for(int i=0;i<10;i++) conv[i+48]=(char)('0'+i);
		for(int i=0;i<26;i++) conv[i+65]=(char)('A'+i);
		conv[10]='\n';
		conv[43]='+';
		conv[58]=':';
		conv[46]='.';
		conv[112]='£';
		conv[61]='=';
		conv[42]='*';
		conv[39]='\'';
		conv[37]='%';
		conv[62]='>';
		conv[60]='<';
		conv[104]='½';
		conv[40]='(';
		conv[41]=')';
		conv[44]=',';
		conv[59]=';';
		conv[103]='→';
		conv[116]='Ю';
		conv[101]='‼';
		conv[163]='£';
		ServerSocket ss= new ServerSocket(8889);
		while(alive){
			ta.setBackground(Color.lightGray);
			// A first argument of two or more characters is read once as a file path; otherwise the
			// next connection on port 8889 is awaited.
			if((args.length > 0) && (args[0].length() >=2)){
				in=new FileInputStream(args[0]);
				alive=false;
			}else{
				Socket so= ss.accept();
				in=so.getInputStream();
				out.println("Called from "+so.getInetAddress().toString());
			}
			ta.setBackground(Color.WHITE);
			ta.setText("");
			ta.setEditable(false);
			ta.enableInputMethods(false);
			w.setTitle("Leo III printer");
			// The newline count restarts for every file or connection but carries across reads
			// within one.
			int nbyte,col=0;
			// look for input byte(s) in a loop; a connection reset ends it like a close
			try{
				while((nbyte=in.read(b0))>0){
					// While suspended, chunks are read and dropped rather than kept, and they do
					// not advance the newline count.
					if(visible){
						// the new page starts with the line that holds the 66th newline
						int s=0,l=0;
						for(int i=0;i<nbyte;i++){
							// Masking turns a negative byte such as -93 into 163, so the table
							// index stays within 0 to 255.
							if((b1[i]=conv[b0[i]&0xFF])=='\n'){
								if(++col >= 66){
									ta.setText("");
									// Example: if the 66th newline is at index 10 and the previous
									// one at index 4, then s becomes 5 and the kept text starts at
									// that line.
									s=l;
									col=0;
								}
								l=i+1;
							}
						}
						ta.append(new String(b1,s,nbyte-s));
					}
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			// append closing message
			ta.append("\nLeo III has closed the connection\n");
			in.close();
			w.setTitle("Leo III printer - inactive");
		}
	}
	public static void main(String args[]){
		try{
			// Only reached once the constructor returns, which happens after reading a file.
			new LeoPrinter(args).display();
			
			System.out.println("Exit main program");
			}catch( Throwable e){
				e.printStackTrace();
		}		
	}
	public void windowOpened(WindowEvent e)   {
	}
	
	public void windowClosing(WindowEvent e) { 
		System.exit(0);
		
	}
	public void windowClosed(WindowEvent e) { 
		
		}
	
	private void stopPrinter(){
		// The read loop checks this flag and discards output while it is false.
		visible=false;
		ta.append("\n**************\n"+
						  "  Suspended\n"+
						  "**************\n");
	}
	public void windowIconified(WindowEvent e)  {
		stopPrinter();
						
		}
	
	public void windowDeiconified(WindowEvent e) {
		display();
		visible=true;
	}
	public void windowActivated(WindowEvent e)   {
		display();
		}
	
	public void windowDeactivated(WindowEvent e){
	}
	public void keyPressed(KeyEvent e){
	}
	public void keyReleased(KeyEvent e){
	}
	public void keyTyped(KeyEvent e){
		// Space suspends output, or resumes it with a cleared area.
		if(e.getKeyChar()!=' ') return;
		if(visible){
			stopPrinter();
		}else{
			visible=true;
			ta.setText("");
		}
	}	
}
