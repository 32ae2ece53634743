import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.TextArea;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Starts the printer's real main with a file to print, in its own JVM. */
public class LeoPrinterFileTest{
	@Test(timeout=10000)
	public void printsFileOnceThenStaysInactive() throws Exception{
		File f=File.createTempFile("print",".txt");
		f.deleteOnExit();
		Files.writeString(f.toPath(),"PAGE ONE\nLINE TWO p5\n");
		LeoPrinter.main(new String[]{f.getPath()});
		Frame w=Frame.getFrames()[0];
		assertEquals("Leo III printer - inactive",w.getTitle());
		assertEquals("PAGE ONE\nLINE TWO £5\n\nLeo III has closed the connection\n",((TextArea)w.getComponent(0)).getText());
	}
}
