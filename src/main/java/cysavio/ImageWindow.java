/*
 * Shows one image inside a fixed screen rectangle, clipped to it, with the image centre placed at
 * the rectangle's top-left corner plus an offset. setOffset and setImageAt move or swap the image
 * and mark the window dirty. paint draws only when the window is dirty and visible, clears the
 * flag, and puts the caller's clip back. Every setOffset call marks the window dirty, even with an
 * unchanged offset.
 */
package cysavio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageWindow
{
    private boolean visible;
    private boolean dirty;
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * offsetX and offsetY are public, but writing them directly does not update imageX or imageY.
     * setOffset keeps the pairs in step.
     */
    public int offsetX;
    public int offsetY;
    /**
     * imageX and imageY are the absolute point where the image centre is drawn.
     */
    private int imageX;
    private int imageY;
    private Image image;
        
    ImageWindow( Image image,
                     int x,
                     int y,
                     int width,
                     int height)
    {
        this.image = image;
        this.left = x;
        this.top = y;
        this.right = this.left + width;
        this.bottom = this.top + height;
        this.offsetX = 0;
        this.offsetY = 0;
        this.imageX = this.left;
        this.imageY = this.top;
        this.dirty = true;
        this.visible = true;
    }

    void paint(Graphics g)
    {
        // If no longer dirty or invisible, ignore
        
        if (this.dirty && this.visible)
        {
            int clipX,clipY,clipWidth,clipHeight;
            
            // Save current clip
            
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            
            // Add the clip to the graphic
            
            g.setClip(this.left, this.top, this.right - this.left, this.bottom - this.top);
            
            // Draw the current component to the display
            
            if (null != this.image) {
                // Centre anchoring example: a window at (10,20) with offset (40,30) puts the image
                // centre at (50,50). With offset (0,0), only the lower-right quarter of the image
                // falls inside the window.
                g.drawImage(this.image, this.imageX, this.imageY, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Component no longer needs painting
            
            this.dirty = false;
            
            // Remove the clip
            
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    void setOffset(int xTranslate,
                       int yTranslate)
    {
        // Set the image offset

        if (this.offsetX != xTranslate) {
           
            this.offsetX = xTranslate;
            this.imageX = this.offsetX + this.left;
        }

        if (this.offsetY != yTranslate) {
           
            this.offsetY = yTranslate;
            this.imageY = this.offsetY + this.top;
        }

        // Component is now dirty

        this.dirty = true;
    }

    /**
     * A null image is accepted; paint then draws nothing but still clears dirty.
     */
    void setImageAt(int x, int y,Image image)
    {
        // Set the translate
        
        this.setOffset(x, y);
        
        // Only update image details when the variable differs
        
        if (this.image != image)
        {
            this.image = image;

            this.dirty = true;
        }     

        // Component is now dirty
        
        this.dirty = true;
        
    }

    /**
     * getImageWidth and getImageHeight need a non-null image; with null they throw
     * NullPointerException.
     */
    public int getImageWidth() {
        
        return image.getWidth();
        
    }

    public int getImageHeight() {
        
        return image.getHeight();
    }
    
    void setDirty(boolean f) {
        
        this.dirty = f;
    }
    
    /**
     * Only a change of visibility marks the window dirty.
     */
    void setVisible(boolean f) {
        
        if (this.visible != f) {
            
            this.visible = f;
            
            this.dirty = true;
            
        }
    }
    
}
