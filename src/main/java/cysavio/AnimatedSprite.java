/*
 * Draws one frame from a horizontal strip of equal-width cells, clipped to a single cell, and
 * steps through frames listed in per-sequence byte tables. The constructor, setImages or setImage
 * first sets the cell size from the strip and then calls reset. setSequence picks a table,
 * setState(STATE_RUNNING) starts it, and each advanceFrame call moves to the next listed cell,
 * either looping or falling back to STATE_IDLE. setOffsetX and setOffsetY place the cell relative
 * to an origin and a bounding box. A shared dirty flag, raised by most setters and cleared by
 * draw, decides when a frame is repainted.
 */
package cysavio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *  This class supports animated sprite sequence display handling.
 */

/* Each image sequence starts with its frame count (a negative count marks a
   reversed animation direction), followed by the cell index of every frame.
 */
public class AnimatedSprite {


    // Sequence numbers		 
    public final static byte SEQ_STAND_FORWARD = 1;
    /**
     * The sequence numbers are meant as row indexes into sequences. setSequence accepts only
     * values from 0 to sequenceCount - 1.
     */
    public final static byte SEQ_WALK_UP = 2;
    public final static byte SEQ_STAND_BACK = 9;
    public final static byte SEQ_WALK_FORWARD = 6;
    public final static byte SEQ_STAND_LEFT = 3;
    public final static byte SEQ_WALK_BACKWARD = 11;
    /**
     * SEQ_STAND_RIGHT is also what nextDirection and previousDirection return for any value
     * outside their ring.
     */
    public final static byte SEQ_STAND_RIGHT = 0;
    public final static byte SEQ_DIE = -100;
    public final static byte STATE_IDLE = 1;	   // Sprite state : Idle
    public final static byte STATE_RUNNING = 2;	   // Sprite state : Animation running 
    /**
     * This is the number of advanceFrame calls per frame step. With 1, every call made in
     * STATE_RUNNING moves exactly one frame.
     */
    public final static byte FRAME_TICKS = 1;
    /**
     * state starts at 0, which is neither STATE_IDLE nor STATE_RUNNING, so advanceFrame does
     * nothing until setState is called.
     */
    protected byte state;
    protected int frameTick;
    /**
     * This is the position within the current sequence row. It is 0 before the first step, then
     * runs from 1 up to the absolute frame count, because entry 0 of the row holds that count.
     */
    protected int frameIndex;                                              // Index of current frame
    protected boolean visible;						   // Does the sprite need drawing
    /**
     * dirty is also cleared by setOffsetX and setOffsetY when the cell lies wholly outside the
     * bounds, which makes draw skip the sprite.
     */
    protected boolean dirty;						   // Is the sprite dirty
    /**
     * draw uses spriteImage only when variant is 1, and altImage for every other value, including
     * the 0 set by reset.
     */
    protected byte variant;					   // Image version
    protected byte sequenceCount;                                          // Number of image squences
    protected int columns;                                                   // Number of cells across the image
    /**
     * Each row is one sequence in the format described above the class, and sequenceIndex selects
     * the row.
     */
    protected byte[][] sequences;					   // Image sequences to display
    protected int originX;						   // X origin
    protected int originY;						   // Y origin
    /**
     * boundRight and boundBottom are absolute edges, computed as the origin plus the size passed
     * to the constructor.
     */
    protected int boundRight;						   // X upper bound
    protected int boundBottom;						   // Y upper bound
    protected int offsetX;						   // X translate
    protected int offsetY;						   // Y translate
    protected int cellX;						   // X cell
    protected int cellY;						   // Y cell	      
    protected int clipX;
    protected int clipY;
    protected int clipWidth;
    protected int clipHeight;
    protected int frameWidth;
    protected int frameHeight;
    protected int halfWidth;
    protected int halfHeight;
    protected int drawX;
    protected int drawY;
    protected int visibleWidth;                                             // Visible width of image
    protected int visibleHeight;					   // Visible height of image
    protected int spareX;
    protected int spareY;
    /**
     * animDirection is -1 when the selected row's count is negative and 0 otherwise. advanceFrame
     * itself always steps forward, using the absolute count.
     */
    protected int animDirection;                                            // Direction of animation
    /**
     * This is the cell number within the strip that draw shows. It is read from the sequence row,
     * or set directly by setFrameIndex.
     */
    protected byte frameIndexCurrent;
    protected byte sequenceIndex;
    public Image image;					   // Image sequence to use	
    public Image spriteImage;					   // Image sequence to use	
    public Image altImage;
    /**
     * imageMode chooses the source in draw: 1 draws image, and 2 draws spriteImage or altImage
     * depending on variant. Any other value draws nothing but still clears dirty.
     */
    public byte imageMode = 0;
              

    /**
     * The cell width is the strip width divided by cellColumns, and the cell height is the whole
     * strip height, so the strip is a single row; a cellColumns of 0 throws ArithmeticException.
     * Example: a 96 by 32 image with 4 columns gives 24 by 32 cells, with halves of 12 and 16.
     * reset must run after the sizes are known, because it copies them into the clip and visible
     * sizes.
     */
    public  AnimatedSprite( Image image,
                                Image image2,
                                int cellColumns,
                                byte sequenceCount,
                                byte[][] imageSequences,
                                int xOrg,
                                int yOrg,
                                int xBound,
                                int yBound )
    {
                
        // Initialise the image mode
        this.imageMode = 2;
                
        // Save the passed in image
        this.spriteImage = image;
        this.altImage = image2;
        this.originX = xOrg;
        this.originY = yOrg;
        this.sequenceCount = sequenceCount; // Number of sequences
        this.columns = cellColumns;
        this.sequences = imageSequences; // Image sequence to display
        // xBound and yBound are sizes, turned here into absolute edges.
        this.boundRight = this.originX + xBound;
        this.boundBottom = this.originY + yBound;
                
        // Determine how big one frame is

        this.frameWidth = this.spriteImage.getWidth() / cellColumns;
        this.frameHeight = this.spriteImage.getHeight();
        this.halfWidth = this.frameWidth / 2;
        this.halfHeight = this.frameHeight / 2;
                
        // Display the first frame
                
        this.frameIndex = 0;
                
        // Set the default sequence
                
        this.reset();
                
    }

    /**
     * Returns position, clip, variant, sequence and displayed cell to their defaults, and marks
     * the sprite visible and dirty. It leaves state, frameIndex, the images and the sequence
     * tables as they are.
     */
    public void reset() {
                
        // Reset the variables to their defaults
                
        this.variant = 0;
        this.frameIndexCurrent = 0;
        this.sequenceIndex = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.cellX = 0;
        this.cellY = 0;
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = this.frameWidth;
        this.clipHeight = this.frameHeight;
        this.drawX = 0;
        this.drawY = 0;
        this.visibleWidth = this.frameWidth;
        this.visibleHeight = this.frameHeight;
        this.animDirection = 0;
        this.visible = true;
        this.dirty = true;
                
    }


    /**
     * Paints only when the sprite is both dirty and visible, then clears dirty. The caller's clip
     * is saved and put back, so the one-cell clip set here does not affect later drawing.
     */
    public void draw(Graphics g) {
                
        try
            {
                
                // Only update if its visible and dirty
                        
                if (this.dirty && this.visible)
                    {
                       
                        // Draw the sprite
                               
                        int saveX,saveY,saveWidth,saveHeight;
                               
                        // Store current clip
                               
                        saveX = g.getClipX();
                        saveY = g.getClipY();
                        saveWidth = g.getClipWidth();
                        saveHeight = g.getClipHeight();
                               
                        // Set the required clip
                               
                        g.setClip(this.drawX, this.drawY, this.frameWidth, this.frameHeight);
                                
                        // Draw the image
                               
                        if (this.imageMode == 1)
                            {
                                                           
                                // Shifting the strip left by frameWidth times the cell number puts
                                // that cell under the clip. Example: with frameWidth 24, cell 2
                                // and drawX 100, the strip is drawn at 52, so cells 0 and 1 fall
                                // left of the clip and cell 2 fills 100 to 124.
                                g.drawImage(this.image, this.drawX - (this.frameWidth * this.frameIndexCurrent), this.drawY, Graphics.TOP | Graphics.LEFT);
                            }
                        else if (this.imageMode == 2)
                            {

                                // Only variant 1 selects spriteImage. The clip always uses
                                // frameWidth and frameHeight, not the clip fields or the visible
                                // sizes.
                                if (this.variant == 1)
                                    {
                                                                      
                                        g.drawImage(this.spriteImage, this.drawX - (this.frameWidth * this.frameIndexCurrent), this.drawY, Graphics.TOP | Graphics.LEFT);
                                    }
                                else
                                    {
                                                                      
                                        g.drawImage(this.altImage, this.drawX - (this.frameWidth * this.frameIndexCurrent), this.drawY, Graphics.TOP | Graphics.LEFT);
                                    }
                                               
                            }
                               
                        // Restore saved clip
                               
                        g.setClip(saveX, saveY, saveWidth, saveHeight);
                               
                        // No longer dirty
                               
                        this.dirty = false;
                    }
                
            }
        catch (Exception e)
            {
                               
                // If an exception is thrown before dirty is reset, dirty stays true and the next
                // draw call tries again.
                System.out.println("jjjjjjjjjjjjjjjjjjjjjjjjjj" + e);
            }
    }
        
    // Routine to move to next animation frame

    public void advanceFrame(boolean isLooped) {
                
        // advanceFrame has an effect only in STATE_RUNNING. That case falls through into an empty
        // default.
        switch(this.state) {
                       
        case  STATE_RUNNING : if(++this.frameTick >= FRAME_TICKS) {
                                         
                this.frameTick = 0;
                // dirty is set before the step so the new cell gets repainted. The end test
                // compares against the absolute count, so rows with a negative count step the same
                // way.
                this.dirty=true;
                                         
                // Advance index 

                if (++this.frameIndex > Math.abs(this.sequences[this.sequenceIndex][0])) {
                                                        
                    // Example with the row {3, 4, 5, 6}: frameIndex goes 1, 2, 3, showing cells 4,
                    // 5 and 6. The fourth call makes frameIndex 4, which is above the count of 3.
                    // With looping it restarts at step 1 with cell 4; without looping it goes to
                    // STATE_IDLE with frameIndex 0, and cell 6 stays shown.
                    if (isLooped) {
                                                                
                        this.frameIndex = 1;
                                                                
                        this.frameIndexCurrent = this.sequences[this.sequenceIndex][1];
                                                                
                    } else { // Reached the end

                        // Because frameIndex is now 0, a later setState(STATE_RUNNING) restarts
                        // the row from step 1.
                        this.state = STATE_IDLE;
                        this.frameIndex = 0;
                                                                
                    }
                } else { 
                                                
                    this.frameIndexCurrent = this.sequences[this.sequenceIndex][this.frameIndex];
                }
                   
            } else this.dirty=true;
                
        default   : 
        }
    }
                
    /**
     * Setting the current state again does nothing and does not restart frameTick. A real change
     * also forces the sprite visible and dirty.
     */
    public void setState(byte newState) {
                
        if (this.state != newState) {
                       
            this.frameTick = 0;
            this.state = newState;
            this.dirty = true;
            this.visible = true;
        }
    }

    public short getState() {
                
        return this.state;
                
    }
         
    /**
     * Centres the cell horizontally on the offset. Example: originX 10, halfWidth 12 and offset 30
     * give drawX 28. Past the origin, visibleWidth shrinks by the overhang: drawX 0 with clipWidth
     * 24 leaves 24 + 0 - 10 = 14. When nothing remains, dirty is cleared. An unchanged offset
     * returns at once, and visibleWidth is rewritten only in these two branches.
     */
    public void setOffsetX(int x) {
                
        // X translate
                
        if (this.offsetX != x) {
                       
            this.offsetX = x;
            this.drawX = this.offsetX + this.originX - this.halfWidth;
            this.dirty = true;
                       
            // If execeed origin, start blanking of sprite
                       
            if (this.drawX < this.originX) {
                               
                this.visibleWidth = this.clipWidth + this.drawX - this.originX;
                if (this.visibleWidth <= 0) {
                                       
                    this.visibleWidth = 0;
                    
                    this.dirty = false;
                                       
                }
            }
                       
            // If exceed boundary, start blocking of sprite
                       
            else if ((this.drawX + this.clipWidth) > this.boundRight) {
                               
                // Right-side example: with boundRight 100 and drawX 90, visibleWidth is 10.
                this.visibleWidth = this.boundRight - this.drawX;
                               
                if (this.visibleWidth <= 0) {
                                       
                    this.visibleWidth = 0;
                    
                    this.dirty = false;
                                       
                }
            }
        }
    }

    public void setOffsetY(int y) {
                
        if (this.offsetY != y) {
                       
            this.offsetY = y;
            // Subtracting the full frame height makes the offset mark the bottom edge of the cell
            // rather than its centre. Example: originY 20, frameHeight 32 and offset 60 give drawY
            // 48.
            this.drawY = this.offsetY + this.originY - (this.frameHeight);
                      
            this.dirty = true;
                       
            // If execeed origin, start blanking of sprite
                       
            if (this.drawY < this.originY) {
                               
                this.visibleHeight = this.clipHeight + this.drawY - this.originY;
                if (this.visibleHeight <= 0) {
                                       
                    this.visibleHeight = 0;
                    this.dirty = false;
                                       
                }
            }
            // If exceed boundary, start blocking of sprite
                       
            else if ((this.drawY + this.clipHeight) > this.boundBottom) {
                               
                // The same cut is applied at the bottom: with boundBottom 100 and drawY 90,
                // visibleHeight is 10.
                this.visibleHeight = this.boundBottom - this.drawY;
                               
                if (this.visibleHeight <= 0) {
                                       
                    this.visibleHeight = 0;
                                       
                    this.dirty = false;
                                       
                }
            }
        }      
    }


    /**
     * Sets the image drawn in mode 1 and re-derives frame size from it; imageMode is left
     * unchanged. cellColumns must not be 0, and reset runs after the sizes for the same reason as
     * in the constructor.
     */
    public void setImage( Image i, 
                              int cellColumns, 
                              byte numSeq, 
                              byte[][] imgSequences) {
        this.image=i;
        this.sequenceCount = numSeq;             // Number of sequences
        this.columns = cellColumns;
        this.sequences = imgSequences;          // Image sequence to display  
                
        this.frameWidth= this.image.getWidth()/cellColumns;
        this.frameHeight= this.image.getHeight();
        this.halfWidth = this.frameWidth / 2;
        this.halfHeight = this.frameHeight / 2;

        this.frameIndex=0; // Display the first frame
                                
        // Set the default sequence
                
        this.reset();
                        
    }
        
    /**
     * Repeats the constructor's set-up for imageMode 2, without touching origin, bounds or
     * imageMode. The cell size comes from the first image only, and draw uses that same size for
     * altImage.
     */
    public void setImages( Image i, 
                               Image i2,
                               int cellColumns, 
                               byte numSeq, 
                               byte[][] imgSequences) {
                
        this.spriteImage=i;
        this.altImage = i2;
        this.sequenceCount = numSeq;             // Number of sequences
        this.columns = cellColumns;
        this.sequences = imgSequences;          // Image sequence to display  
                
        this.frameWidth= this.spriteImage.getWidth()/cellColumns;
        this.frameHeight= this.spriteImage.getHeight();
        this.halfWidth = this.frameWidth / 2;
        this.halfHeight = this.frameHeight / 2;

        this.frameIndex=0; // Display the first frame
                                
        // Set the default sequence
                
        this.reset();
                        
    }

    public int getOffsetX() {
                
        return this.offsetX;
                
    }

    public int getOffsetY() {
               
        return this.offsetY;
    }

    /**
     * setCellX and setCellY store the value without marking dirty. draw does not read cellX or
     * cellY.
     */
    public void setCellX(int x) {
                
        // X translate
                
        if (this.cellX != x) {
               
            this.cellX = x;
        }
    }
         
    public void setCellY(int y) {
                
        if (this.cellY != y) {
                       
            this.cellY = y;
                        
        }
                
    }
         
    public int getCellX() {
                
        // Get X cell
                
        return this.cellX;
    }

    public int getCellY() {
                
        // Get Y cell
                
        return this.cellY;

    }
                
    public int getFrameWidth() {
                
        return this.frameWidth;
    }
                
    public int getFrameHeight() {
                
        return this.frameHeight;
                
    }

    public int getHalfWidth() {
                
        return this.halfWidth;
                
    }

    public int getHalfHeight() {
                
        return this.halfHeight;
                
    }

    /**
     * Restores the full-cell clip without marking dirty. setOffsetX and setOffsetY read clipWidth
     * and clipHeight for their edge checks.
     */
    public void resetClip() {
                
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = this.frameWidth;
        this.clipHeight = this.frameHeight;

    }      
                
    /**
     * Each changed component marks the sprite dirty; unchanged values leave the flag as it was.
     * These values feed the offset edge checks, not the clip used in draw.
     */
    public void setClip(  int x,
                              int y,
                              int w,
                              int h) {
        if (this.clipX != x) {

            this.clipX = x;
            this.dirty = true;
        }
                
        if (this.clipY != y) {

            this.clipY = y;
            this.dirty = true;

        }

        if (this.clipWidth != w) {

            this.clipWidth = w;
            this.dirty = true;
        }

        if (this.clipHeight != h) {

            this.clipHeight = h;
            this.dirty = true;
        }

        if(this.dirty) return; 
    }


    public int getClipX() {
                
        // Get the current clip specification
                
        return this.clipX;
                
    }

    public int getClipY() {
                
        return this.clipY;

    }
                
    public int getClipWidth() {
                
        return this.clipWidth;
                
    }

    public int getClipHeight() {
                
        return this.clipHeight;

    }

    /**
     * Changing variant does not mark dirty. The other image appears only on the next repaint,
     * triggered by some other change or by setDirty(true).
     */
    public void setVariant(byte variant) {
                
        // Variant cell
                
        if (this.variant != variant) {
                       
            this.variant = variant;
                        
        }
    }
                
    public byte getVariant() {
                
        return this.variant;
    }



    public boolean isDirty() {
                
        return this.dirty;
    }


    public void setDirty(boolean f) {
                
        this.dirty = f;
    }

    /**
     * Only a change marks dirty. Hiding the sprite stops draw from painting it but does not erase
     * what is already on screen.
     */
    public void setVisible(boolean visible) {
                
        if (this.visible != visible) {
                       
            this.visible = visible;
                        
            this.dirty = true;
        }
    }

    public boolean isVisible() {
                
        return this.visible;
    }

    /**
     * Accepts only cell numbers from 0 to columns - 1 that differ from the current one, and
     * silently ignores the rest. The next advanceFrame overwrites this value from the sequence
     * row.
     */
    public void setFrameIndex(byte i) {
                
        if ((this.frameIndexCurrent != i) && (i >= 0) && (i < this.columns)) {
                       
            this.frameIndexCurrent = i;
                        
            this.dirty = true;
        }
    }

    /**
     * A valid new index restarts at frameIndex 0, so the next advanceFrame shows the row's first
     * listed cell; frameIndexCurrent keeps the old cell until then. An unchanged or out-of-range
     * index only resets frameIndex, and only when force is true.
     */
    public void setSequence(byte newSequenceIndex,
                                boolean  force) {
              
        if ((this.sequenceIndex != newSequenceIndex) && (newSequenceIndex >= 0) && (newSequenceIndex < this.sequenceCount)){
                              
            this.sequenceIndex = newSequenceIndex;
            this.dirty = true;
            this.frameIndex = 0;
                   
            if (this.sequences[this.sequenceIndex][0] < 0) {
                                       
                this.animDirection = -1;
                                       
            } else {
                                       
                this.animDirection = 0;
            }
        } else {
                       
            if (force)
                this.frameIndex = 0;
        }      
    }
                
    public byte getFrameIndex() {
                
        return this.frameIndexCurrent;

    }

    public byte getSequenceIndex() {
                
        return this.sequenceIndex;
    }


    /**
     * Returns true when every bit set in a is also set in b. Example: a 5 with b 7 gives 5 & 7 =
     * 5, so true; with b 6 it gives 4, so false. An a of 0 always matches.
     */
    public static boolean matchesMask(byte a,
                                          byte b) {
                
        return ((a & b) == a);
    }

    /**
     * Walks the ring 1, 9, 11, 2, 3 and back to 1. Any value outside the ring, including
     * SEQ_STAND_RIGHT and SEQ_WALK_FORWARD, returns SEQ_STAND_RIGHT.
     */
    public static byte nextDirection(byte from) {
                
        switch(from) {
                       
        case SEQ_STAND_FORWARD : return SEQ_STAND_BACK;
        case SEQ_WALK_UP  : return SEQ_STAND_LEFT;
        case SEQ_STAND_LEFT  : return SEQ_STAND_FORWARD;
        case SEQ_STAND_BACK  : return SEQ_WALK_BACKWARD;
        case SEQ_WALK_BACKWARD  : return SEQ_WALK_UP;
        }
                
        return SEQ_STAND_RIGHT;
    }

    // Get the previous rotation direction.
        
    public static byte previousDirection(byte from) {
                
        // Walks the same ring backwards, so previousDirection(nextDirection(x)) returns x for each
        // of the five ring values. Every other input returns SEQ_STAND_RIGHT.
        switch(from) {
                       
        case SEQ_STAND_FORWARD : return SEQ_STAND_LEFT;
        case SEQ_WALK_UP : return SEQ_WALK_BACKWARD;
        case SEQ_STAND_LEFT : return SEQ_WALK_UP;
        case SEQ_STAND_BACK : return SEQ_STAND_FORWARD;
        case SEQ_WALK_BACKWARD : return SEQ_STAND_BACK;
        }
                   
        return SEQ_STAND_RIGHT;
    }
}
