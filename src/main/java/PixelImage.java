/*
 * Wraps an LCDUI Image, built either as a blank mutable image of a given size or from an int array
 * of ARGB pixels.
 */
import javax.microedition.lcdui.Image;

public final class PixelImage {
   Image image;

   public PixelImage() {
   }

   private PixelImage(Image image) {
      this.image = image;
   }

   public static PixelImage create(int width, int height) {
      return new PixelImage(Image.createImage(width, height));
   }

   public static PixelImage createFromRgb(int[] rgb, int width, int height, boolean processAlpha) {
      return new PixelImage(Image.createRGBImage(rgb, width, height, processAlpha));
   }
}
