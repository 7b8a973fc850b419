package com.ca.endevor.core.utils;

import com.ca.endevor.model.Component;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Reads the input and output components out of a component print listing. The listing is made of
 * "KEYWORD value" lines: "INPUT COMPONENTS" and "OUTPUT COMPONENTS" open a section,
 * "STEP s DD d VOL v DSN n" names the data set, and each "MEMBER m ..." line is one component of it
 * (VVLL, DATE, TIME, ENV, SYSTEM, SUBSYSTEM, TYPE, STG, STE, ELEMENT, LD and CHANGELEVEL may follow).
 * Other lines are ignored.
 */
public class ReadWithScanner {

	private final InputStream input;
	private final List<Component> components = new ArrayList<Component>();

	public ReadWithScanner(InputStream input) {
		this.input = input;
	}

	public void processLineByLine() {
		Integer componentType = null;
		String[] dataSet = new String[4];
		try (Scanner scanner = new Scanner(input)) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				String[] words = line.split("\\s+");
				if (line.equals("INPUT COMPONENTS")) {
					componentType = Component.INPUT_COMPONENT;
				} else if (line.equals("OUTPUT COMPONENTS")) {
					componentType = Component.OUTPUT_COMPONENT;
				} else if (words[0].equals("STEP")) {
					dataSet = new String[4];
					for (int i = 0; i + 1 < words.length; i += 2) {
						int at = List.of("STEP", "DD", "VOL", "DSN").indexOf(words[i]);
						if (at >= 0) {
							dataSet[at] = words[i + 1];
						}
					}
				} else if (words[0].equals("MEMBER") && componentType != null) {
					Component component = new Component(dataSet[0], dataSet[1], dataSet[2], dataSet[3]);
					component.setComponentType(componentType);
					for (int i = 0; i + 1 < words.length; i += 2) {
						set(component, words[i], words[i + 1]);
					}
					components.add(component);
				}
			}
		}
	}

	private static void set(Component component, String keyword, String value) {
		switch (keyword) {
		case "MEMBER": component.setMember(value); break;
		case "VVLL": component.setVvll(value); break;
		case "DATE": component.setDate(value); break;
		case "TIME": component.setTime(value); break;
		case "ENV": component.setEnv(value); break;
		case "SYSTEM": component.setSystem(value); break;
		case "SUBSYSTEM": component.setSubsystem(value); break;
		case "TYPE": component.setType(value); break;
		case "STG": component.setStg(value); break;
		case "STE": component.setSte(value); break;
		case "ELEMENT": component.setElement(value); break;
		case "LD": component.setLd(value); break;
		case "CHANGELEVEL": component.setChangelevel(value); break;
		default: break;
		}
	}

	public List<Component> getComponents() {
		return components;
	}
}
