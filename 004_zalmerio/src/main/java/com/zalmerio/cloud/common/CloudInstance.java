/*
 * Serializable snapshot of one cloud instance: an id, a name, a Properties bag of details and an
 * integer status taken from the constants below. The static getStatusDisplayString turns a status
 * code into a readable label without needing an instance. The constructors and setters store
 * values as given, and the status is a plain int, so any value can be held even though only the
 * codes 0–22 are named.
 */
package com.zalmerio.cloud.common;

import java.io.Serializable;
import java.util.Properties;

public class CloudInstance  implements Serializable {

		private static final long serialVersionUID = 8230720987770568323L;
		/**
		 * Statuses
		 */
	    public static final int UNKNOWN_STATUS = 0;
	    /**
	     * Together with UNKNOWN_STATUS above, the named codes run from 0 through 22, with no gaps
	     * and no repeats.
	     */
	    public static final int STOPPED_STATUS = 1;
	    public static final int RUNNING_STATUS = 2;
	    public static final int IN_PROGRESS_STATUS = 3;
	    public static final int SHUTTING_DOWN_STATUS = 4;
	    public static final int TERMINATED_STATUS = 5;
	    public static final int STOPPING_STATUS = 6;
	    public static final int SUSPENDED_STATUS = 7;
	    public static final int REBOOT_STATUS = 8; 
	    public static final int HARD_REBOOT_STATUS = 9; 
	    public static final int RESCUE_STATUS = 10; 
	    public static final int BUILD_STATUS = 11; 
	    public static final int REBUILD_STATUS = 12; 
	    public static final int QUEUE_RESIZE_STATUS = 13; 
	    public static final int PREP_RESIZE_STATUS = 14; 
	    public static final int RESIZE_STATUS = 15; 
	    public static final int VERIFY_RESIZE_STATUS = 16;
	    public static final int SHARE_IP_STATUS = 17;  
	    public static final int DELETE_IP_STATUS = 18; 
	    public static final int SHARE_IP_NO_CONFIG_STATUS = 19; 
	    public static final int PASSWORD_STATUS = 20; 
	    public static final int PAUSED_STATUS = 21;
	    public static final int DEPLOYED_STATUS = 22; 
	
		protected String id = null;
		protected String name = null;
		
		/**
		 * Stays UNKNOWN_STATUS when the no-argument constructor is used.
		 */
		protected int status = UNKNOWN_STATUS;
		
		/**
		 * Free-form details about the instance; null unless set through the four-argument
		 * constructor or the setter.
		 */
		protected Properties informations = null;

		public CloudInstance() {
			super();
		}

		/**
		 * @param id
		 * @param name
		 * @param status
		 * @param informations
		 */
		public CloudInstance(String id, String name, int status, Properties informations) {
			// Stores all four values as given: the status is not checked against the constants,
			// and the Properties reference is kept, not copied.
			super();
			this.id = id;
			this.name = name;
			this.status = status;
			this.informations = informations;
		}
		

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		 public String toString() {
			  StringBuilder buff = new StringBuilder();
			  // Fields print in the order id, informations, name, status, with status as its raw
			  // number rather than its label.
			  buff.append("CloudInstance [id=");
			  buff.append(id);
			  
			  buff.append(", informations=");
			  buff.append(informations);
			  buff.append(", name=");
			  buff.append(name);
			  buff.append(", status=");
			  buff.append(status);
			  buff.append("]");
			  return buff.toString();
		 }
		
		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @param id the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the status
		 */
		public int getStatus() {
			return status;
		}

		/**
		 * @param status the status to set
		 */
		public void setStatus(int status) {
			// Any int is accepted; codes outside the named constants show as 'Unknown' through
			// getStatusDisplayString.
			this.status = status;
		}

		/**
		 * @return the informations
		 */
		public Properties getInformations() {
			// Returns the stored reference itself, so changes made through it are seen by this
			// instance.
			return informations;
		}

		/**
		 * @param informations the informations to set
		 */
		public void setInformations(Properties informations) {
			this.informations = informations;
		}

		
		/**
		 * @param status
		 * @return StatusStringDisplay
		 */
		public static String getStatusDisplayString(int status) {
		  // Label kept when no case below matches the code.
		  String displayStatus = "Unknown";
		  // Each named code maps to a fixed label, but UNKNOWN_STATUS (0) and SUSPENDED_STATUS (7)
		  // have no case. They, and any value outside 0–22 such as -1 or 23, keep 'Unknown', so 15
		  // gives 'Resize' while 7 gives 'Unknown'.
		  switch (status) {
		    case STOPPED_STATUS:
		      displayStatus = "Stopped";
		      break;
		    case RUNNING_STATUS:
		      displayStatus = "Running";
		      break;
		    case IN_PROGRESS_STATUS:
			    displayStatus = "In Progress";
			    break;
		    case SHUTTING_DOWN_STATUS:
			    displayStatus = "Shutting down";
			    break;
		    case STOPPING_STATUS :
		    	displayStatus = "Stopping";
		    	break;
		    case REBOOT_STATUS:
		    	displayStatus = "Reboot";
		    	break;
		    case HARD_REBOOT_STATUS:
		    	displayStatus = "Hard reboot";
		    	break;
		    case RESCUE_STATUS:
		    	displayStatus = "Rescue";
		    	break;
		    case TERMINATED_STATUS:
		    	displayStatus = "Terminated";
		    	break;
		    case BUILD_STATUS:
		    	displayStatus = "Build";
		    	break;
		    case REBUILD_STATUS:
		    	displayStatus = "Rebuild";
		    	break;
		    case QUEUE_RESIZE_STATUS:
		    	displayStatus = "Queue resize";
		    	break;
		    case PREP_RESIZE_STATUS:
		    	displayStatus = "Prepare resize";
		    	break;
		    case RESIZE_STATUS:
		    	displayStatus = "Resize";
		    	break;
		    case VERIFY_RESIZE_STATUS:
		    	displayStatus = "Verify resize";
		    	break;
		    case SHARE_IP_STATUS:
		    	displayStatus = "Share IP";
		    	break;
		    case DELETE_IP_STATUS:
		    	displayStatus = "Delete IP";
		    	break;
		    // Shares the label 'Share IP' with SHARE_IP_STATUS, so the label alone does not tell
		    // these two codes apart.
		    case SHARE_IP_NO_CONFIG_STATUS:
		    	displayStatus = "Share IP";
		    	break;
		    case PASSWORD_STATUS:
		    	displayStatus = "Password";
		    	break;
		    case PAUSED_STATUS:
		    	displayStatus = "Paused";
		    	break;
		    case DEPLOYED_STATUS:
		    	displayStatus = "Deployed";
		    	break;
		    default:
		      break;
		  }
		  
		  return displayStatus;
		}
}
