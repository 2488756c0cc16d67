import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

// Shows the page's background image (param mImg) above the tables, sized to the image;
// ImageIcon waits until the image is loaded

  class ImagePanel extends JLabel {
    /**
     * The label's preferred size is the image's, as no border is set.
     */
    public ImagePanel(Image image) {
      super(new ImageIcon(image));
    }
  }
