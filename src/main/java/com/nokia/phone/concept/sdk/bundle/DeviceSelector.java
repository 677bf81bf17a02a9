package com.nokia.phone.concept.sdk.bundle;

/**
 * This class shows a 'Select device' dialog. This can be used to enable the 
 * user to choose between several available devices. If there is a default 
 * selection at the time of calling and user decides to let that value or the
 * old: decide to not to show the dialog again, then nothing is displaied and 
 * this leads to a faster response to the user interactions.
 * It is possible to use it silently invoking the static method selectDevice from 
 * a separate thread because all the stuff is synchronized correctly.
 */
public class DeviceSelector {
        /**
         * Guards selectionResult. The wait in selectDevice releases it, so the Swing event thread
         * can enter acceptSelection or cancelSelection.
         */
        private static final Object lock	= new Object ();
    private static String selectionResult;

	/**
	 * This is the method which show the GUI to the user do simply call the
	 * selectDevice with the array of Strings which describes the scource 
	 * of the devices.
	 * @see selectDevice (String, boolean, boolean)
	 */
    public static String selectDevice (String[] args) {
        // Needs at least three elements. Any value other than "true" (case-insensitive) parses as
        // false.
        String rootOfDevices    = args[0];
        boolean forceVisible    = (new Boolean (args[1])).booleanValue();
        boolean saveDefaultDevice              = (new Boolean (args[2])).booleanValue();
        return selectDevice (rootOfDevices, forceVisible, saveDefaultDevice);
    }
    
    /**
	 * This method uses the 'rootOfDevices' directory to search for several
	 * available devices. Then it reads the default device and configuration 
	 * from <code>sdk.properties<code>. If this file is not found or
	 * some error occurs, the UI is shown with the first device in the list
	 * selected.
	 * If UI is shown user can set defaults from there (cmbDevice,chkShowAllways)
	 * 
	 * @param rootOfDevices (required) Tells where to search for devices. 
	 * @param forceVisible (optional) Turns on and off the visibility.
	 * @return The name of the default/selected device. 
	 * If name was not selected by the user <code>null<code> is returned.
	 */
    public static String selectDevice (
        String rootOfDevices, 
        boolean forceVisible, 
        boolean saveDefaultDevice) 
	{
		synchronized (lock) {
			// Reset so a cancel or an interrupted wait yields null.
			selectionResult							= null;
			DeviceSelectionUI ui 					= 
					new DeviceSelectionUI (rootOfDevices, forceVisible,saveDefaultDevice);
			// Returns the stored default without opening the dialog. The name is not checked
			// against the device list.
			if (!ui.needsToBeShown ()) {
				String device						= ui.getDefaultDevice ();
				ui.dispose ();
				return device;				
			}
			ui.setVisible (true);
			try {
				// Blocks until acceptSelection or cancelSelection notifies. An interrupt ends the
				// wait early and the current result is returned.
				lock.wait ();
			}
			catch (Exception exp) {}
			return selectionResult;
		}
    }

    static void cancelSelection () {
        synchronized (lock) {
            selectionResult	= null;
            // Wakes one thread waiting in selectDevice.
            lock.notify ();
        }
    }

    static void acceptSelection (String nameOfTheDevice) {
        synchronized (lock) {
            selectionResult	= nameOfTheDevice;
            lock.notify ();
        }
    }    

	public static void main (String args[]) {
		String sel	=
		selectDevice (
"C:/Nokia/Devices/Nokia_Prototype_SDK_1_0_Beta/devices"
, false 
, true 
);
		System.out.println ("Selected device: " + sel);
		// Ends the JVM even though AWT threads may still be running.
		System.exit (0);
	}
}
