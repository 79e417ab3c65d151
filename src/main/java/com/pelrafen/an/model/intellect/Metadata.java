/*
 * Nested holder types for entity classes with their states, actions and presets.
 */
package com.pelrafen.an.model.intellect;

import java.util.Map;

public class Metadata {

	private Map<String, EntityClass> classes;

	public class EntityClass {

		String	 name;
		State[] states;

		public class State {

			String stateType;
			byte[] imageData;
			String stateId;

		}

	}

	public class Action {

		private String id;
		private String entityId;
		private String description;

	}

	/**
	 * Type of the Entity.presets elements.
	 */
	public class Preset {

		public String id;
		public String name;

	}
	
}
