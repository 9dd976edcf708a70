/*
 * Loads a TrueType font from "arial.ttf" in the working directory and collects the characters up
 * to code point 280 that the font can display. It draws those characters side by side into a
 * grayscale image, writes the image to fontimage.bmp and shows it in a Swing frame with a button
 * that writes the file again. main schedules makeUI on the Swing event thread, and makeUI calls
 * convertToUtf8 twice: once for a glyph vector whose index is printed, and once for the string
 * that is drawn.
 */
package de.jallefen.view.controls;

import de.jallefen.util.FBytes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TestGlyphVector 
{
	/**
	 * Image built in makeUI; the panel paints it and the save button writes it, so both read this
	 * field after makeUI has set it.
	 */
	BufferedImage	mImage;
	Graphics2D		g2;
	int				mImageWidth;

	public static void main( String[] args ) 
	{
		SwingUtilities.invokeLater( new Runnable() 
				{
				@Override
				public void run() 
					{
					new TestGlyphVector().makeUI();
					}
				} );
	}
	
	/**
	 * Collects all characters up to the given code point that the font can display.
	 */
	private String convertToUtf8( int pUnicodeBlock ) 
	  {
	    StringBuilder tBuilder = new StringBuilder();

	    try 
	      {
		   try 
		      {
             // If the font cannot be read or parsed, the matching catch prints the stack trace and
             // the method returns what was collected so far, which is empty when loading fails.
             Font font = Font.createFont( Font.TRUETYPE_FONT, new File( "arial.ttf") );
             Font f = font.deriveFont( (float) 40 );
             
		      for( int i = 0; i <= pUnicodeBlock;  i++ ) 
	            {
			    // Each char comes from formatting i with FBytes.numToHex and parsing that text
			    // back as base 16.
			    char tCu = (char) Integer.parseInt( FBytes.numToHex( i, 16 ), 16 );
	            if( f.canDisplay( tCu ) )
                   tBuilder.append( tCu );
	            }
		      // Stores the number of collected characters, not a pixel width: 3 displayable
		      // characters give 3.
		      setImageWidth( tBuilder.toString().length() );
		      }
		   catch( IOException tEx )
		      {
		      tEx.printStackTrace();
		      }
	      }
	  catch( FontFormatException tEx )
	    {
		tEx.printStackTrace();
	    }

     return tBuilder.toString();
  }	
	
	public void makeUI()
	{
	 try 
		{
		  Font f = Font.createFont( Font.TRUETYPE_FONT, new File( "arial.ttf") );
		  Font font = f.deriveFont( (float) 12 );
		  font.getNumGlyphs();
		  
		  FontMetrics tFM = Toolkit.getDefaultToolkit().getFontMetrics( font );
		  int width = 0;
		  // The image width is the sum of the font's advance widths for the first 256 characters,
		  // as returned by getWidths.
		  for( int i = 0; i < tFM.getWidths().length; i++ )
		  	width +=  tFM.getWidths()[i];

		  	System.out.println( "  tFM.getAscent() "+ tFM.getAscent() );
		  	System.out.println( "  tFM.getDescent() "+ tFM.getDescent() );
		  	System.out.println( "  tFM.getMaxAscent() "+ tFM.getMaxAscent() );
		  	System.out.println( "  tFM.getMaxDescent() "+ tFM.getMaxDescent() );
		  	System.out.println( "  tFM.getHeight() "+ tFM.getHeight() );
		  	
		  	// The image is one line of text high, so every glyph must fit within getHeight.
		  	int tHeight = tFM.getHeight();
		  
		  mImage = new BufferedImage( width, tHeight, BufferedImage.TYPE_BYTE_GRAY );
		  g2 = mImage.createGraphics();
		  g2.setFont( font );
		  FontRenderContext frc = g2.getFontRenderContext();
		  GlyphVector gv = font.createGlyphVector( frc, convertToUtf8( 280 ) );
		  g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		  g2.setBackground( Color.WHITE );
		  int previousWidth = 0;

		  String	 tChars = convertToUtf8( 280 );
		  
          for( int index = 0; index < tChars.length(); index++)
              {
          	 Rectangle2D pos = g2.getFontMetrics().getStringBounds( tChars.substring( index,index+1 ), g2 );
             
              // getStringBounds gives y relative to the baseline, negative above it, so negating
              // it puts the baseline at the ascent: with pos.getY() of -11, the baseline lands on
              // row 11 and the glyph's top touches row 0.
              g2.drawString( tChars.substring( index,index+1 ), previousWidth, (int)( pos.getY() * -1) );
             

              // Each glyph starts where the previous one ended, with the width truncated: a width
              // of 6.7 advances x by 6.
              previousWidth = previousWidth + (int) pos.getWidth();
              }

		  try 
			{
	        ImageIO.write( mImage, "bmp", new File( "fontimage.bmp" ) );
			} 
		  catch( IOException ex ) 
			{ ex.printStackTrace(); }

		  // Prints the index of the character that the second glyph of the vector maps back to.
		  System.out.println( " \tgv.getGlyphCharIndex( 1 ); "+ gv.getGlyphCharIndex(1));
	 
		  JPanel panel = new JPanel() {
	        private static final long serialVersionUID = 2594624389694490068L;

			@Override
	          protected void paintComponent( Graphics g ) 
	          {
	              super.paintComponent(g);
	              g.drawImage( mImage, 0, 0, this );
	          }
	      };

	      // The panel asks for exactly the image size, so pack sizes the frame to fit the image
	      // plus the button.
	      panel.setPreferredSize( new Dimension( mImage.getWidth(), mImage.getHeight() ) );

	      JButton button = new JButton("Save Image");
	      
	      button.addActionListener( new ActionListener() 
	      {
	          @Override
	          public void actionPerformed( ActionEvent e ) 
	          {
	              try 
	    			{
	            	  ImageIO.write( mImage, "bmp", new File( "fontimage.bmp" ) );
	    			} 
	    		  catch( IOException ex ) 
	    			{ ex.printStackTrace(); }
	          }
	      } );

		  JFrame frame = new JFrame();
	     
		  frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
	      frame.add( panel, BorderLayout.CENTER );
	      frame.add( button, BorderLayout.SOUTH );
	      frame.pack();
	      frame.setLocationRelativeTo( null );
	      frame.setVisible( true );

		} 
	 catch( FontFormatException tEx )
	 	{
		tEx.printStackTrace();
	 	} 
	 catch( IOException tEx )
	 	{
		tEx.printStackTrace();
	 	}
	}
	
	public int getImageWidth()
	  {
	  return mImageWidth;
	  }
	
	public void setImageWidth( int pImageWidth )
	  {
	  mImageWidth = pImageWidth;
	  }
}
