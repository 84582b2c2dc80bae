/*
 * Shows an image received line by line from a server in a fixed 320x261 frame and lets the user
 * move or resize a translucent rectangle over it, reporting the rectangle back to the same server.
 * The constructor registers mouse listeners, shows the frame, then connects through
 * setServerSocket, setServerConnection and establishConnection, and finally blocks in
 * listenToSocket until the server sends "End" or closes the stream. Mouse callbacks on the event
 * thread change the rectangle fields, while the read loop may overwrite its size and replace
 * graphImage; paint draws both. mouseIsMoving picks the drag mode that mouseIsDragged applies, and
 * mouseIsReleased sends the result.
 */
package welneRel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.swing.JFrame;

/** This class is a task which has to be sent to the HP-iPAQ.
 *  Basically, it is a frame which includes a selectedArea the user can move 
 *  or resize, and which sends its coordinates to the Server, while the frame 
 * is refreshed with informations simultaneousely sent by the Server.
*/
public class iPaqInfosPublisher extends JFrame  {
	

	
	Socket driverSocket = null;
    PrintWriter out;
    BufferedReader in;

    int iPAQWidth = 320;//screen size of the HP-iPAQ
    int iPAQHeight = 240;
	 
    String inputSignalLine;           //last line read from the socket
    boolean timeLineHasBeenInit = false;
    
   /**
    * Offset between frame coordinates and image coordinates: mouse Y values include it, while
    * selectedAreaPosY does not, so every hit test and draw adds it back.
    */
   int topOfTheFrame = 21;
   
    Image graphImage = null; 
    int imageWidth =100, imageHeight = 100;
    int imagePixels[];
    
    /**
     * Rectangle position in image coordinates, so it starts 21 pixels below the image top and is
     * drawn at frame Y 42.
     */
    int selectedAreaPosX = 0,selectedAreaPosY = topOfTheFrame;
	int selectedAreaWidth =60, selectedAreaHeight = 40;
	int minSelectedAreaWidth = 60, minSelectedAreaHeight = 40;
	/**
	 * Computed once from the iPAQ size at construction, so a resize can never exceed 320x240.
	 */
	int maxSelectedAreaWidth = iPAQWidth, maxSelectedAreaHeight = iPAQHeight;
	
	boolean mousePressedInSelectedArea = false;
	
	BasicStroke wideStroke = new BasicStroke(3.5f);	
	Color selectedAreaColor = new Color(0.1f,0.1f,0.9f,0.5f);
	
    Cursor downRightScalingCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
    Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR); 
	boolean selectedAreaUpdated = false;
	/**
	 * Drag mode chosen by mouseIsMoving: 0 moves the rectangle, 3 resizes it from its bottom-right
	 * corner.
	 */
	int selectedCorner=0;
	
	/**
	 * Listeners are registered and the frame shown before connecting, because the connection call
	 * below does not return until the server ends the stream; mouse events keep arriving on the
	 * event thread meanwhile.
	 */
	public iPaqInfosPublisher() {
	    // Register anonymous listeners
	    this.addMouseListener(new MouseAdapter() {
	      public void mousePressed(MouseEvent e) {
	        mouseIsPressed(e.getX(),e.getY());
	      }
	      public void mouseReleased(MouseEvent e) {
	        mouseIsReleased();
	      }
	      public void mouseClicked(MouseEvent e){
	        // do nothing
	      }
	      public void mouseEntered(MouseEvent e){
	        // do nothing
	      }
	    });
	    this.addMouseMotionListener(new MouseMotionAdapter() {
	      public void mouseDragged(MouseEvent e) {
	    	  mouseIsDragged(e.getX(),e.getY());
	      }
	      public void mouseMoved(MouseEvent e) {
		        mouseIsMoving(e.getX(),e.getY());
	      }
	    });
		
		initComponents();
		setServerSocket();
	}

	// remembers whether the mouse was pressed inside the selected area
   public void mouseIsPressed(int posX, int posY){
    	 
    	// Edges are inclusive and the Y test shifts the rectangle into frame coordinates: at posY
    	// 21 and height 40, presses with y from 42 to 82 count.
    	if ((posX>=selectedAreaPosX && posX<=selectedAreaPosX+selectedAreaWidth)
    			&&(posY>=selectedAreaPosY+topOfTheFrame && posY<=selectedAreaPosY+topOfTheFrame+selectedAreaHeight))
    	   		  mousePressedInSelectedArea=true;
    }

    public void mouseIsReleased(){
		mousePressedInSelectedArea = false;	
		// Sends the header then X, Y, width and height, one per line, only after a drag changed
		// something and once connected; the writer flushes each println.
		if (selectedAreaUpdated && out != null){
			out.println("selectedAreaUpdated");
			out.println(Integer.toString(selectedAreaPosX));
			out.println(Integer.toString(selectedAreaPosY));
			out.println(Integer.toString(selectedAreaWidth));
			out.println(Integer.toString(selectedAreaHeight));
				      
		    // Cleared so a later click without a drag sends nothing.
		    selectedAreaUpdated = false;
		}
	}
	
	public void mouseIsDragged(int posX, int posY){
		int width =0;
		int height =0;
		int currentPosX = 0;
		int currentPosY = 0;
	    	 
	    if (mousePressedInSelectedArea)
	    {
	    	// The mode stays fixed for the whole drag, since mouseMoved events, which set it, are
	    	// not delivered while a button is held.
	    	switch (selectedCorner)
	    	{
	    		case 0:
	    			
	    			// Centers the rectangle on the pointer and clamps it; with width 60, posX 20
	    			// gives 1, posX 300 gives 260 and posX 100 gives 70.
	    			if (posX<=selectedAreaWidth/2) selectedAreaPosX=1;
	    			else
	    			if(posX>=iPAQWidth-selectedAreaWidth/2) selectedAreaPosX=iPAQWidth-selectedAreaWidth;
	    			else
	    			selectedAreaPosX = posX-selectedAreaWidth/2;
	    			
	    			// Same clamp in Y after removing the title offset; with height 40, posY 41
	    			// gives 1, posY 241 gives 200 and posY 100 gives 39.
	    			if (posY<=topOfTheFrame+selectedAreaHeight/2) selectedAreaPosY=1;
	    			else
	    			if(posY>=iPAQHeight+topOfTheFrame-selectedAreaHeight/2) selectedAreaPosY=iPAQHeight-selectedAreaHeight;
	    			else	    			
	    			selectedAreaPosY = posY-topOfTheFrame-selectedAreaHeight/2;
	    		    	 
	    				      
	    			selectedAreaUpdated = true;
	    				      
	    		break;
	    		case 3:
	    			
	    			// Only the upper bounds are clamped; a pointer left of or above the rectangle
	    			// yields a size below the minimum and is rejected below.
	    			if (posX>iPAQWidth)currentPosX = iPAQWidth;
	    		    else currentPosX=posX;
	    			if (posY>iPAQHeight+topOfTheFrame)currentPosY = iPAQHeight+topOfTheFrame;
	    		    else currentPosY=posY;
	    			// The +1 counts both edge pixels: rectangle at X 10 with the pointer at 100
	    			// gives width 91.
	    			width = currentPosX-selectedAreaPosX+1;
	    			height = currentPosY-selectedAreaPosY-topOfTheFrame+1 ;	    			
	    			
	    			// A size that breaks any limit leaves the rectangle unchanged instead of being
	    			// clamped.
	    			if(width <= maxSelectedAreaWidth 
	    			&& width >= minSelectedAreaWidth
	    			&& height <= maxSelectedAreaHeight
	    			&& height >= minSelectedAreaHeight
	    		    && selectedAreaPosX+width<=iPAQWidth
	    		    && selectedAreaPosY+height<=iPAQHeight){
	    				     
	    				selectedAreaWidth = width;
	    				selectedAreaHeight = height;
	    				selectedAreaUpdated = true;
	    			}
	    		    			
	    		break;
	    		default:
	    		break;	    		
	    	}
	    	repaint();
	    }
	}
    	
	public int distance(int posX1, int posY1, int posX2, int posY2){
		// The root is truncated, so an offset of (4,4), about 5.66, counts as 5 and falls inside
		// the corner zone.
		return (int)Math.sqrt((posX1-posX2)*(posX1-posX2)+(posY1-posY2)*(posY1-posY2));
	}
	public void mouseIsMoving(int posX, int posY){
			
		int cornerDistance = 5;
		
	    // The corner is converted to frame coordinates by adding topOfTheFrame, matching the raw
	    // mouse position.
	    if (distance(posX,posY,selectedAreaPosX+selectedAreaWidth,selectedAreaPosY+topOfTheFrame+selectedAreaHeight)<=cornerDistance)
	    {
	    	selectedCorner=3;
	    	setCursor(downRightScalingCursor);
	    }
	    else
		{
	    	selectedCorner=0;
	    	setCursor(defaultCursor);
		}
	}
public void establishConnection()throws IOException{
    	
try {
            // The host comes from the graphServer system property; any failure here ends the
            // process.
            driverSocket = new Socket(System.getProperty("graphServer", "graph-server.example"), 1900);
            out = new PrintWriter(driverSocket.getOutputStream(), true);
            in = new BufferedReader(
                                    new InputStreamReader(
                                                          driverSocket.getInputStream()));
        } catch (UnknownHostException e) {
            System.err.println("Don't know about host: graph-server.");
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Couldn't get I/O for the connection to: time-server.example.");
            System.exit(1);
        }

        System.out.println("the time device is listening to messages");        
        
        try{ // As soon as the socket has been established, we listen to it forever.
			// Runs on the constructor's thread, so construction finishes only after the read loop
			// ends.
			listenToSocket();
		} catch (IOException e) {
            System.err.println("Could not listen to this port: 1900.");
			System.exit(1);
		}
}

public void listenToSocket() throws IOException{
    	
		int imageSize=0;
		// here, we listen to the socket until "End", or until the server closes it, and do what the server asks for.
	    if (driverSocket!=null && !timeLineHasBeenInit) {
	    
	    	inputSignalLine=in.readLine();
			// A null line means the server closed the stream, which ends the loop like "End".
			while (inputSignalLine != null && !(inputSignalLine.equals("End"))){
				if (inputSignalLine.equals("startSending")){ // The Server is ready to send us a graphImage:
					inputSignalLine=in.readLine();
					imageWidth = Integer.parseInt(inputSignalLine);
					// The protocol puts one unused line between width and height.
					inputSignalLine=in.readLine();// skip the line between width and height
					inputSignalLine=in.readLine();
					imageHeight = Integer.parseInt(inputSignalLine);
					
					// A zero, negative or int-overflowing size throws an IOException, which
					// reaches establishConnection and exits the process.
					if (imageWidth <= 0 || imageHeight <= 0
							|| (long) imageWidth * imageHeight > Integer.MAX_VALUE) {
						throw new IOException("Invalid image size: " + imageWidth + "x" + imageHeight);
					}
					imageSize = imageWidth * imageHeight;
					// The buffer starts no larger than a full iPAQ screen and doubles on demand up
					// to imageSize: 400x300 starts at 76800 entries and grows once to 120000.
					imagePixels = new int[Math.min(imageSize, iPAQWidth * iPAQHeight)];
					// the image will soon be sent, pixel by pixel...
  					for (int i=0;i<imageSize;i++){
  						if (i == imagePixels.length) {
  							imagePixels = Arrays.copyOf(imagePixels, (int) Math.min((long) imageSize, 2L * imagePixels.length));
  						}
   						inputSignalLine=in.readLine();
   						imagePixels[i] = Integer.parseInt(inputSignalLine);
					}
					
					// Here, we get the pixels from an array
					MemoryImageSource sourcePixelImage = new MemoryImageSource(imageWidth,imageHeight,new DirectColorModel(32,0x00ff0000,0x0000ff00, 0x000000ff), imagePixels, 0, imageWidth);
					graphImage = Toolkit.getDefaultToolkit().createImage(sourcePixelImage);
					graphImage.flush();					
				}
				else
				{
					// Any other line is skipped and the next one is read here; if that line is
					// "startSending" or "End", it matches nothing below and is handled by the loop
					// test on the next pass.
					inputSignalLine=in.readLine();
                    if ("selectedAreaRotated".equals(inputSignalLine)){
                        // nothing to do for a rotation
                    }
                    else
					if ("selectedAreaSize".equals(inputSignalLine)){
						inputSignalLine=in.readLine();
						// Server-set sizes replace the local ones without the min, max or screen
						// checks a drag applies.
						selectedAreaWidth = Integer.parseInt(inputSignalLine);
						inputSignalLine=in.readLine();
						selectedAreaHeight = Integer.parseInt(inputSignalLine);
					}					
				}
				repaint();
			}
	    }
	}
    	    	
	public void setServerConnection(){
   	 try{
   		 establishConnection();
   	 }catch (IOException e) {
                System.err.println("Couldn't establish the connection to the server.");
   	        System.exit(1);
   		 }
	}

	public void setServerSocket(){
   	 try{
   		 setServerConnection();
   	 }catch (Exception e) {
   		 e.printStackTrace();
   		 }
	}

	public void initComponents() {
       getContentPane().setLayout(null);
       setLocation(new Point(15,200));
	   setTitle("This is the graphDisplayer");
	   setVisible(true);
	   // The frame is one title-bar height taller than the iPAQ screen, so the whole image fits
	   // below the title bar.
	   setSize(new Dimension(iPAQWidth, iPAQHeight+topOfTheFrame));		     	  					
	 }
	
	public void paint(Graphics graphics){
		
		// Nothing, not even the rectangle, is drawn until the first image has arrived.
		if (graphImage!=null){
			Graphics2D g = (Graphics2D) graphics;	
			g.drawImage(graphImage, 0,topOfTheFrame,null);
			g.setStroke(wideStroke);
		    g.setColor(selectedAreaColor);
			g.drawRect(selectedAreaPosX,topOfTheFrame+selectedAreaPosY,selectedAreaWidth,selectedAreaHeight);
		}		
	}
	
	  
    public static void main(String[] args) {
	  new iPaqInfosPublisher();
    }

}
