package com.zalmerio.cloud.common;

import java.io.Serializable;

public class CloudApplicationVersion  implements Serializable {

		/**
		 * Must stay as it is for instances serialized earlier to still be read.
		 */
		private static final long serialVersionUID = 5237186000219318853L;

		private String id = null;

		private String name = null;

		/**
		 * False until setCurrent is called.
		 */
		private boolean current = false;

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
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @param current the current to set
		 */
		public void setCurrent(boolean current) {
			this.current = current;
		}
}
