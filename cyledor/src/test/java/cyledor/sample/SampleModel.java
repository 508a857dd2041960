/*
 * Builds the sample EPackage in code, with no model file. It defines the enum Color, the classes
 * Person and Pet, and their features. Classifier and feature names match the Java classes and
 * members, so the syncer can pair them by name.
 */
package cyledor.sample;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The dynamic EPackage of the sample domain: the EClasses Person and Pet and the EEnum Color,
 * named as the Java classes are.
 */
public class SampleModel {
	/**
	 * The packages are listed so that Pet, which lives in the second one, is only found after the
	 * first has been searched.
	 */
	public static final String[] DOMAIN_PACKAGES = { "cyledor.sample", "cyledor.sample.pets" };

	public static EPackage create() {
		EcoreFactory factory = EcoreFactory.eINSTANCE;
		EPackage pk = factory.createEPackage();
		pk.setName("sample");
		pk.setNsPrefix("sample");
		pk.setNsURI("http://sample");
		EEnum color = factory.createEEnum();
		color.setName("Color");
		// Each literal takes the Java constant's name and ordinal as its value, so RED is 0, GREEN
		// 1 and BLUE 2.
		for (Color c : Color.values()) {
			EEnumLiteral literal = factory.createEEnumLiteral();
			literal.setName(c.name());
			literal.setValue(c.ordinal());
			color.getELiterals().add(literal);
		}
		EClass person = factory.createEClass();
		person.setName("Person");
		EClass pet = factory.createEClass();
		pet.setName("Pet");
		pk.getEClassifiers().add(color);
		pk.getEClassifiers().add(person);
		pk.getEClassifiers().add(pet);
		add(person, factory.createEAttribute(), "name", EcorePackage.Literals.ESTRING, 1);
		add(person, factory.createEAttribute(), "age", EcorePackage.Literals.EINT, 1);
		add(person, factory.createEAttribute(), "favourite", color, 1);
		// partner and kids refer back to Person itself. Containment is never set, so all three
		// references are plain cross-references.
		add(person, factory.createEReference(), "partner", person, 1);
		// An upper bound of -1 is EMF's unbounded multiplicity, which makes kids a many-valued
		// list; every other feature has upper 1 and is single-valued.
		add(person, factory.createEReference(), "kids", person, -1);
		add(person, factory.createEReference(), "pet", pet, 1);
		add(pet, factory.createEAttribute(), "name", EcorePackage.Literals.ESTRING, 1);
		return pk;
	}

	/**
	 * Sets the name, type and upper bound of a feature and adds it to its owner; the lower bound
	 * keeps its default of 0.
	 */
	private static void add(EClass owner, EStructuralFeature feature, String name, EClassifier type, int upper) {
		feature.setName(name);
		feature.setEType(type);
		feature.setUpperBound(upper);
		owner.getEStructuralFeatures().add(feature);
	}
}
