package com.rallemex.js.internal;

import com.rallemex.js.model.Flags;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * A JS image descriptor that can render overlays and augment an base image by a given size.
 * Overlays are rendered relative to the entire image size, not the base images size. The size
 * can be set to be smaller than the based images size.
 */
public class JSImageDescriptor extends CompositeImageDescriptor {

    /**
     * Default image size: 16x16
     */
    public final static Point DEFAULT_SIZE= new Point(16, 16);

    private ImageDescriptor baseImage;
    private int flags;
    private Point size;
    
    /**
     * Creates a new descriptor.
     * 
     * @param baseImage an image descriptor used as the base image
     * @param flags flags indicating which adornments are to be rendered 
     */
    public JSImageDescriptor(ImageDescriptor baseImage, int flags) {
        this(baseImage, flags, DEFAULT_SIZE);
    }
    
    /**
     * Creates a new descriptor.
     * 
     * @param baseImage an image descriptor used as the base image
     * @param flags flags indicating which adornments are to be rendered 
     * @param size the size of the resulting image
     */
    public JSImageDescriptor(ImageDescriptor baseImage, int flags, Point size) {
        this.size= size;
        this.flags= flags;
        this.baseImage= baseImage;
    }

    
    /*
     * @see Object#equals(Object)
     */
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        
        if (!(object instanceof JSImageDescriptor)) {
            return false;
        }
        
        JSImageDescriptor other= (JSImageDescriptor) object;
        // Equality covers all three fields, the same ones hashCode uses. Both size and baseImage
        // must be non-null, or this throws.
        return (this.flags == other.flags && this.size.equals(other.size) && this.baseImage.equals(other.baseImage));
    }
    
    /*
     * @see Object#hashCode()
     */
    public int hashCode() {
        // This combines the same fields as equals, so equal descriptors always hash alike.
        return baseImage.hashCode() | flags | size.hashCode();
    }
    
    /*
     * @see CompositeImageDescriptor#drawCompositeImage(int, int)
     */
    protected void drawCompositeImage(int width, int height) {
        ImageData bg= getImageData(baseImage);
        
        // This overlay is drawn before the base image, so the base image paints over it. It sits
        // at the bottom of getSize(): with a 16-pixel height and an 8-pixel overlay, y = 8.
        if (Flags.isDeprecated(flags)) {
            Point size= getSize();
            ImageData img= getImageData(JSImages.DESC_OVR_DEPRECATED);
            drawImage(img, 0, size.y - img.height);
        }
        
        drawImage(bg, 0, 0);
        drawTopRight();
        drawBottomRight();
        drawBottomLeft(); 
    }
    /*
     * @see CompositeImageDescriptor#getSize()
     */
    protected Point getSize() {
        return size;
    }
    
    /**
     * Missing image data falls back to DEFAULT_IMAGE_DATA and is logged, so drawing never receives
     * null.
     */
    private ImageData getImageData(ImageDescriptor descriptor)  {
        ImageData data= descriptor.getImageData();
        if (data == null) {
            data= DEFAULT_IMAGE_DATA;
            JSPlugin.logErrorMessage("Image data not available: " + descriptor.toString()); //$NON-NLS-1$
        }
        return data;
    }

    private void drawTopRight() {
        Point size= getSize();
        // Positions are measured from getSize(), not from the base image. The overlay ends at the
        // right edge: with a 16-pixel width and a 7-pixel overlay, x = 9.
        int x= size.x;
        
        // prototype overlay flag
        if ((flags & 0x100000) != 0) {
            // rt top corner
            ImageData img= getImageData(JSImages.DESC_OVR_PROTO);
            x-= img.width;
            drawImage(img, x, 0);
        }
    }
    
    private void drawBottomRight() {
    	// at the moment, no overlay to be drawn
    }
    
    private void drawBottomLeft() {
        Point size= getSize();
        int x= 0;
        
        if (Flags.isReadonly(flags)) {
            // left bottom corner
            ImageData img= getImageData(JSImages.DESC_OVR_CONST);
            // y = size.y - img.height keeps the overlay's bottom edge on the image's bottom edge.
            drawImage(img, x, size.y - img.height);
            x+= img.width;
        }
    }

}
