/*
 * Builds and runs a small window that lists the subdirectories of a devices directory in a combo
 * box and lets the user pick one. The choice is remembered in an sdk.properties file kept in that
 * same directory. The constructor loads that file, scans the directory and fills the combo box,
 * then decides through needsToBeShown whether the caller must show the window at all. The OK,
 * Cancel and window-close paths each dispose the window and report to DeviceSelector's static
 * acceptSelection or cancelSelection. The show-on-start-up flag is held in memory as showAllways
 * but written to the file negated.
 */
package com.nokia.phone.concept.sdk.bundle;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.UIManager;

class DeviceSelectionUI extends JFrame {
    private static final String CONFIG_FILENAME     = "sdk.properties";
    private static final String KEY_DEFAULT_DEVICE  = "default.device";
    /**
     * The file holds the negation of showAllways under this key, so a stored true means the window
     * is skipped when a default device exists.
     */
    private static final String KEY_SHOW_ALLWAYS    = "autouse.default";

    /**
     * Directory scanned for device subdirectories and also the place of the configuration file;
     * read again when OK rewrites that file.
     */
    private String              rootOfDevices;
    /**
     * Final decision whether the window must be shown, computed once in the constructor from the
     * argument, the stored flag and the presence of a default.
     */
    private boolean             forceVisible;
    private String              defaultDevice;
    private boolean             showAllways;
    /**
     * When false, OK writes back the previously loaded default instead of the current combo
     * selection, so picking a device does not change the stored default.
     */
    private boolean             saveDefaultDevice;

    GridBagLayout               gblThis                   = new GridBagLayout();
    JComboBox                   cmbDevice                 = new JComboBox();
    JPanel                      pnlButtons                = new JPanel();
    GridBagLayout               gblButtons                = new GridBagLayout();
    JButton                     btnCancel                 = new JButton();
    JButton                     btnOK                     = new JButton();
    JCheckBox                   chkShowAllways            = new JCheckBox();
    /**
     * Holds every component of the window; OK is registered as its default button at the end of
     * jbInit.
     */
    JRootPane                   rpaThis                   = new JRootPane();

	static {
		// Applies the platform look and feel once, when the class loads; any failure is ignored
		// and Swing's default look stays.
		try {
			UIManager
				.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
		}
	}
    
    /**
     * @param rootOfDevices         Directory where all devices can be found.
     * @param forceVisible          True if this dialog should be visible even
     *                              if there is a default device.
     */
    public DeviceSelectionUI (String rootOfDevices,
                              boolean forceVisible,
                              boolean saveDefaultDevice)
    {
        super ("Select device");
        // The icon is optional: when the image is not on the classpath the frame keeps its default
        // icon.
        URL url = DeviceSelectionUI.class.getResource ("images/j2me_application16x16.gif");
        if (url != null) {
                setIconImage (new ImageIcon (url).getImage());
        }
        showAllways         = false;
        this.rootOfDevices  = rootOfDevices;
        this.saveDefaultDevice  = saveDefaultDevice;
        // A failure while building the components is only printed, so construction continues with
        // whatever was set up.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must run before the next statement, since it sets defaultDevice and showAllways; with no
        // readable file they become null and true.
        loadSelectorConfiguration (rootOfDevices);
        // Example: forceVisible false, a stored 'autouse.default: true' and a stored default 'X'
        // give false, so the caller gets 'X' without any window.
        this.forceVisible   = forceVisible || showAllways
                                || defaultDevice == null;
        String[] devices    = searchDevices (rootOfDevices);
        // A devices path that is not a directory yields an empty list instead of null.
        devices             = devices == null ? new String[0] : devices;
        this.setDevicesToUI (defaultDevice, devices);
        // Sizing happens here so that toCenter later sees the real width and height.
        pack();
        chkShowAllways.setSelected (showAllways);
    }
    //------------------------------------------------------------------------
    // SUPERCLASS
    //------------------------------------------------------------------------
    public void setVisible (boolean state) {
            // Centering is redone on every show, using the size fixed by pack.
            if (state) {
                toCenter();
            }
            super.setVisible (state);
    }
    //------------------------------------------------------------------------
    // GUI INITIALIZER
    //------------------------------------------------------------------------
    void jbInit() throws Exception {
            rpaThis.setLayout (gblThis);
            pnlButtons.setLayout (gblButtons);
            btnCancel.setMaximumSize (new Dimension (65, 25));
            btnCancel.setMinimumSize (new Dimension (65, 25));
            btnCancel.setPreferredSize (  new Dimension (65, 25));
            btnCancel.setMargin (new Insets (0,0,0,0));
            btnCancel.setText ("Cancel");
            // Cancel disposes the window first, then releases the thread waiting in DeviceSelector
            // with a null result.
            btnCancel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                            dispose();
                            DeviceSelector.cancelSelection();
                    }
            });
            btnOK.setMaximumSize (new Dimension (65, 25));
            btnOK.setMinimumSize (new Dimension (65, 25));
            btnOK.setPreferredSize (  new Dimension (65, 25));
            btnOK.setMargin (new Insets (0,0,0,0));
            btnOK.setText ("OK");
            btnOK.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Either way the file is rewritten with the checkbox state; only the
                        // stored device differs.
                        if (saveDefaultDevice) {
                            storeSelectorConfiguration (
                                chkShowAllways.isSelected(), 
                                (String)cmbDevice.getSelectedItem(), 
                                rootOfDevices);
                        }
                        else {
                            // When no default was loaded, storeSelectorConfiguration falls back to
                            // writing the current combo selection.
                            storeSelectorConfiguration (chkShowAllways.isSelected(), 
                                defaultDevice, 
                                rootOfDevices);
                        }
                        dispose();
                        // The caller always receives the combo selection, whichever device was
                        // stored.
                        DeviceSelector
                            .acceptSelection ((String)cmbDevice.getSelectedItem());
                    }
            });
            chkShowAllways.setText ("Show this dialog on start-up");
            // Closing the window from its title bar counts as a cancel.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancelSelection();
                }
            });
            getContentPane().add (rpaThis);
            // Row 0: the device combo, stretched across the full width.
            rpaThis.add (cmbDevice, new GridBagConstraints (0, 0, 1, 1, 
                1.0, 0.0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets (7, 7, 7, 7), 0, 0));
            // Row 1: the button panel, where the checkbox in column 0 takes all spare width
            // (weightx 1.0) and pushes OK and Cancel to the right in columns 1 and 2.
            rpaThis.add (pnlButtons,
                           new GridBagConstraints (0, 1, 2, 1, 1.0, 0.0
                          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));
            pnlButtons.add (btnCancel,
                             new GridBagConstraints (2, 0, 1, 1, 0.0, 0.0
                            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (0, 0, 7, 7), 0, 0));
            pnlButtons.add (btnOK,
                             new GridBagConstraints (1, 0, 1, 1, 0.0, 0.0
                            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (0, 0, 7, 5), 0, 0));
            pnlButtons.add (chkShowAllways,
                             new GridBagConstraints (0, 0, 1, 1, 1.0, 0.0
                            ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets (0, 3, 7, 7), 0, 0));
            rpaThis.setDefaultButton (btnOK);
    }
    //------------------------------------------------------------------------
    // PRIVATE CLASS METHODS
    //------------------------------------------------------------------------
    void acceptSelection () {
        // Selection and checkbox are read before the window is disposed. Unlike the OK button,
        // this path stores the current selection regardless of saveDefaultDevice, and it ignores
        // any exception from storing.
        String dev  = getSelectedDevice ();
        boolean chk = isShowAllways ();
        this.setVisible (false);
        dispose ();
        try {
            storeSelectorConfiguration (chk, dev, rootOfDevices);
        }
        catch (Exception exp) {
        }
        DeviceSelector.acceptSelection (dev);
    }
    
    
    /**
     * Same release path as the Cancel button; used when the window is closed.
     */
    void cancelSelection () {
        this.setVisible (false);
        dispose ();
        DeviceSelector.cancelSelection ();
    }
    
    
    void toCenter () {
        Dimension dim    = Toolkit.getDefaultToolkit().getScreenSize();
        // Halving by right shift: a 1280x1024 screen and a 300x100 window give (980 >> 1, 924 >>
        // 1) = (490, 462).
        int       px     = (dim.width - this.getWidth ()) >> 1;
        int       py     = (dim.height - this.getHeight ()) >> 1;
        this.setLocation (px, py);
    }
    
    
    /**
     * Reads deviceRootDirectory/sdk.properties through java.util.Properties, which accepts the
     * 'key: value' lines that storeSelectorConfiguration writes.
     */
    void loadSelectorConfiguration (String deviceRootDirectory) {
        Properties props    = new Properties ();
        FileInputStream fin = null;
        try {
            File f  = new File (deviceRootDirectory, CONFIG_FILENAME);
            fin     = new FileInputStream (f);
            props.load (fin);
            defaultDevice   = props.getProperty (KEY_DEFAULT_DEVICE);
            // A missing key gives null here, which new Boolean reads as false, so showAllways then
            // becomes true.
            String chk      = props.getProperty (KEY_SHOW_ALLWAYS);
            //------------------------------------------------------------
            // The stored flag is the negation of 'showAllways'.
            //------------------------------------------------------------
            showAllways     = !(new Boolean (chk)).booleanValue();
        }
        catch (Exception exp) {
            //------------------------------------------------------------
            // The config file is missing or unreadable: no default device
            // and the dialog will be shown.
            //------------------------------------------------------------
            defaultDevice = null;
            showAllways         = true;
        }
        finally {
            // The catch also covers the case where the file was never opened and fin is still
            // null.
            try {
                fin.close ();
            }
            catch (Exception exp) { }
        }
    }
    
    
    /**
     * Overwrites the whole file with exactly two lines; example: checkbox ticked and device 'A'
     * give 'default.device: A' and 'autouse.default: false'. An IOException is reported in a
     * message dialog, and the stream is closed in the finally block.
     */
    void storeSelectorConfiguration (boolean newShowAllways
                                    , String newDefaultDevice
                                    , String deviceRootDirectory
    ) {
        FileWriter fout = null;
        try {
            File f  = new File (deviceRootDirectory, CONFIG_FILENAME);
            fout    = new FileWriter (f);
            if(newDefaultDevice != null){
                fout.write (KEY_DEFAULT_DEVICE +": " //$NON-NLS-1$
                        +newDefaultDevice+"\n");     //$NON-NLS-1$
            }
            else{
                fout.write (KEY_DEFAULT_DEVICE +": " //$NON-NLS-1$
                        +cmbDevice.getSelectedItem()+"\n"); //$NON-NLS-1$
            }
            fout.write (KEY_SHOW_ALLWAYS +": " //$NON-NLS-1$
                    +!newShowAllways+"\n"); //$NON-NLS-1$
            fout.flush ();
        }
        catch (IOException exp) {
            showStoreErrorMessage (exp);
        }
        finally {
            try {
                fout.close ();
            }
            catch (Exception exp) { }
        }
    }
    
    
    /**
     * Shows the exception text in a modal error dialog parented to this frame.
     */
    void showStoreErrorMessage (Exception reason) {
        JOptionPane.showMessageDialog (this, 
            "Exception occured while storing configuration:\n"
            + reason.toString (), 
            "Storing configuration failed", 
            JOptionPane.ERROR_MESSAGE);
    }
    
    
    /**
     * Returns only the names of direct subdirectories, sorted ignoring case ('b', 'A', 'c' become
     * 'A', 'b', 'c'); plain files are skipped, and a path that is not a directory gives null.
     */
    String[] searchDevices (String deviceRootDirectory) {
        File root   = new File (deviceRootDirectory);
        Vector vectDevice  = new Vector ();
        if (root.isDirectory ()) {
            File[] devices = root.listFiles ();
            for	(int i = 0; i<devices.length; i++) {
                if (devices[i].isDirectory ()) {
                    vectDevice.add(devices[i].getName ());
                }
            }
            String[] ret    = new String[vectDevice.size ()];
            vectDevice.copyInto (ret);
            Arrays.sort (ret, String.CASE_INSENSITIVE_ORDER);
            return ret;
        }
        return null;
    }

    /**
     * Replaces the combo contents and records defaultDevice; the default is selected when set,
     * otherwise the first entry when the list is not empty.
     */
    void setDevicesToUI (String defaultDevice, String[] deviceNames) {
        this.defaultDevice  = defaultDevice;
        cmbDevice.removeAllItems ();
        if (deviceNames != null) {
            for (int i = 0; i<deviceNames.length; i++) {
                cmbDevice.addItem (deviceNames[i]);
            }
            if (defaultDevice != null) {
                cmbDevice.setSelectedItem (defaultDevice);
            }
            else if(deviceNames.length>0) {
                cmbDevice.setSelectedIndex(0);
            }
        }
    }
        
        
    String getSelectedDevice () {
        return (String)cmbDevice.getSelectedItem ();
    }    
    
    
    boolean isShowAllways () {
        return this.chkShowAllways.isSelected ();
    }
    
    
    /**
     * Value loaded from the file, or null, which DeviceSelector returns directly when the window
     * is not shown.
     */
    String getDefaultDevice () {
        return defaultDevice;
    }

    
    boolean needsToBeShown () {
        return this.forceVisible;
    }
}
