/*
 * Exercises Syncer between plain Java objects of the sample domain and dynamic EObjects of the
 * sample EPackage. initialSync maps Java objects to EObjects, either lazily with features left
 * unset or eagerly along references. Changes then travel back with track, addFeatureCall and
 * incrementalEmfToJavaSync, or forward with incrementalJavaToEmfSync. The javaToEmf and emfToJava
 * maps and the per-EClass extent are shared state that deleteEObject, unload and reset trim in
 * different ways.
 */
package cyledor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyledor.sample.Color;
import cyledor.sample.Person;
import cyledor.sample.SampleModel;
import cyledor.sample.pets.Pet;
import java.util.List;
import java.util.Map;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.xbase.lib.Functions.Function2;
import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class SyncerTest {
	/**
	 * JUnit makes a new instance per test, so each test gets its own EPackage and Syncer, and
	 * strategy or map changes never leak between tests.
	 */
	private final EPackage pk = SampleModel.create();
	private final EClass personClass = (EClass) pk.getEClassifier("Person");
	private final EClass petClass = (EClass) pk.getEClassifier("Pet");
	private final EEnum color = (EEnum) pk.getEClassifier("Color");
	private final EStructuralFeature name = personClass.getEStructuralFeature("name");
	private final EStructuralFeature kids = personClass.getEStructuralFeature("kids");
	private final EStructuralFeature pet = personClass.getEStructuralFeature("pet");
	/**
	 * The domain packages list is where EClass names are looked up as Java classes; Pet is found
	 * only in the second package.
	 */
	private final Syncer syncer = new Syncer(pk, 10, new DAOResolver(), List.of(SampleModel.DOMAIN_PACKAGES));

	/**
	 * Looks the feature up on the object's own EClass, so the helper works for Person and Pet
	 * EObjects alike.
	 */
	private Object get(EObject eObj, String feature) {
		return eObj.eGet(eObj.eClass().getEStructuralFeature(feature));
	}

	@Test
	void lazyInitialSyncMapsEveryObjectAndLeavesFeaturesUnset() {
		// The extent is enabled here, since getExtent is expected to list the mapped EObjects per
		// EClass.
		syncer.setEnabledExtent(true);
		Person ann = new Person("Ann", 40);
		Person bob = new Person("Bob", 41);
		List<EObject> eObjs = syncer.initialSync(List.of(ann, bob));
		assertSame(eObjs.get(0), syncer.getJavaToEmfMap().get(ann));
		assertSame(bob, syncer.getEmfToJavaMap().get(eObjs.get(1)));
		assertEquals(eObjs, syncer.getExtent().get(personClass));
		// With syncingStrategy left unchanged, every Person EObject is expected to have no feature
		// set yet; values come later through initFeature.
		assertTrue(personClass.getEAllStructuralFeatures().stream().noneMatch(eObjs.get(0)::eIsSet));
		assertTrue(syncer.isSynced());
	}

	@Test
	void eagerInitialSyncFillsAttributesEnumsAndReferences() {
		// EAGER makes initialSync follow references, so cy and di are mapped although only ann is
		// passed in.
		syncer.syncingStrategy = Syncer.SyncingStrategy.EAGER;
		Person ann = new Person("Ann", 40);
		ann.setFavourite(Color.GREEN);
		ann.pet = new Pet("Rex");
		Person cy = new Person("Cy", 5);
		Person di = new Person("Di", 7);
		// The partners point at each other, a cycle; the asserts expect each kid's partner to be
		// the single EObject already mapped for the other kid, not a fresh copy.
		cy.setPartner(di);
		di.setPartner(cy);
		ann.getKids().addAll(List.of(cy, di));
		EObject eAnn = syncer.initialSync(List.of(ann)).get(0);
		assertEquals("Ann", get(eAnn, "name"));
		assertEquals(40, get(eAnn, "age"));
		assertEquals("GREEN", ((Enumerator) get(eAnn, "favourite")).getName());
		assertEquals("Rex", get((EObject) get(eAnn, "pet"), "name"));
		List<EObject> eKids = (List<EObject>) get(eAnn, "kids");
		// The kids list keeps the Java order and holds the exact EObjects stored in the javaToEmf
		// map.
		assertEquals(List.of(syncer.getJavaToEmfMap().get(cy), syncer.getJavaToEmfMap().get(di)), eKids);
		assertSame(eKids.get(1), get(eKids.get(0), "partner"));
		assertSame(eKids.get(0), get(eKids.get(1), "partner"));
	}

	@Test
	void initFeatureFillsOneFeatureOnDemand() {
		Person ann = new Person("Ann", 40);
		ann.getKids().add(new Person("Cy", 5));
		EObject eAnn = syncer.initialSync(List.of(ann)).get(0);
		JavaToEmfSyncer javaToEmf = syncer.getJavaToEmfSyncer();
		// initFeature returns the value and also stores it on eAnn; features never asked for, such
		// as pet, stay unset.
		assertEquals("Ann", javaToEmf.initFeature(eAnn, ann, name, eAnn.eGet(name)));
		javaToEmf.initFeature(eAnn, ann, kids, eAnn.eGet(kids));
		assertEquals("Ann", eAnn.eGet(name));
		assertEquals(1, ((List<EObject>) eAnn.eGet(kids)).size());
		assertFalse(eAnn.eIsSet(pet));
	}

	@Test
	void initFeatureWithActionRunsTheMappedActionOrYieldsNull() {
		Person ann = new Person("Ann", 40);
		EObject eAnn = syncer.initialSync(List.of(ann)).get(0);
		JavaToEmfSyncer javaToEmf = syncer.getJavaToEmfSyncer();
		Function2<EObject, Object, Object> upperName = (eObj, jObj) -> ((Person) jObj).getName().toUpperCase();
		// The action map is keyed first by EClass name and then by feature name. age has no entry
		// and Pet has no class entry, so both calls below yield null.
		javaToEmf.setClassToFeatureActionMap(Map.of("Person", Map.of("name", upperName)));
		assertEquals("ANN", javaToEmf.initFeatureWithAction(eAnn, ann, "name"));
		assertNull(javaToEmf.initFeatureWithAction(eAnn, ann, "age"));
		assertNull(javaToEmf.initFeatureWithAction(EcoreUtil.create(petClass), new Pet("Rex"), "name"));
	}

	@Test
	void asEValueConvertsCollectionsAndSingleValuesButNotMaps() {
		JavaToEmfSyncer javaToEmf = syncer.getJavaToEmfSyncer();
		Enumerator red = color.getEEnumLiteral("RED").getInstance();
		Enumerator blue = color.getEEnumLiteral("BLUE").getInstance();
		// Java enum constants map to the EEnum literal instances with the same name, and a list is
		// converted element by element; a Map has no conversion and gives null.
		assertEquals(List.of(red, blue), javaToEmf.asEValue(List.of(Color.RED, Color.BLUE), color));
		assertNull(javaToEmf.asEValue(Map.of("a", "b"), EcorePackage.Literals.ESTRING));
		assertSame(blue, javaToEmf.asEValue(Color.BLUE, color));
	}

	@Test
	void deleteUnloadAndResetUpkeepTheMappings() {
		syncer.setEnabledExtent(true);
		Person ann = new Person("Ann", 40);
		Person bob = new Person("Bob", 41);
		List<EObject> eObjs = syncer.initialSync(List.of(ann, bob));
		// Syncing the same Java objects again returns the EObjects that were already mapped.
		assertEquals(eObjs, syncer.initialSync(List.of(ann, bob)));
		// deleteEObject drops ann from both maps and from the extent. unload then empties only the
		// extent for Person, leaving bob mapped, and reset clears all three.
		syncer.getJavaToEmfSyncer().deleteEObject(ann);
		assertFalse(syncer.getJavaToEmfMap().containsKey(ann));
		assertFalse(syncer.getEmfToJavaMap().containsKey(eObjs.get(0)));
		assertEquals(List.of(eObjs.get(1)), syncer.getExtent().get(personClass));
		syncer.unload(personClass);
		assertTrue(syncer.getExtent().get(personClass).isEmpty());
		assertSame(eObjs.get(1), syncer.getJavaToEmfMap().get(bob));
		syncer.reset();
		assertTrue(syncer.getJavaToEmfMap().isEmpty());
		assertTrue(syncer.getEmfToJavaMap().isEmpty());
		assertTrue(syncer.getExtent().isEmpty());
	}

	@Test
	void incrementalEmfToJavaSyncWritesTrackedChangesAndDropsRemovedRoots() {
		syncer.syncingStrategy = Syncer.SyncingStrategy.EAGER;
		Person ann = new Person("Ann", 40);
		Person gone = new Person("Gone", 1);
		List<EObject> eObjs = syncer.initialSync(List.of(ann, gone));
		EObject eAnn = eObjs.get(0);
		EmfToJavaSyncer emfToJava = syncer.getEmfToJavaSyncer();
		// Changes are made inside track. addFeatureCall records which features of eAnn to copy
		// back, and the REMOVE entry marks gone's EObject as a removed root.
		syncer.track(() -> {
			EObject eKid = EcoreUtil.create(personClass);
			eKid.eSet(name, "Cy");
			EObject ePet = EcoreUtil.create(petClass);
			ePet.eSet(petClass.getEStructuralFeature("name"), "Rex");
			eAnn.eSet(name, "Anna");
			eAnn.eSet(personClass.getEStructuralFeature("favourite"), color.getEEnumLiteral("GREEN").getInstance());
			((List<EObject>) eAnn.eGet(kids)).add(eKid);
			eAnn.eSet(pet, ePet);
			for (String feature : List.of("name", "favourite", "kids", "pet")) {
				emfToJava.addFeatureCall(eAnn, feature);
			}
			emfToJava.getDirtyRootObjects().put(eObjs.get(1), Syncer.ObjectChangeType.REMOVE);
		});
		// The sync returns true here; the new kid and pet EObjects become new Person and Pet
		// objects, and gone disappears from both maps.
		assertTrue(syncer.incrementalEmfToJavaSync());
		assertEquals("Anna", ann.getName());
		assertEquals(Color.GREEN, ann.getFavourite());
		assertEquals("Cy", ann.getKids().get(0).getName());
		assertEquals("Rex", ann.pet.name);
		assertFalse(syncer.getJavaToEmfMap().containsKey(gone));
		assertFalse(syncer.getEmfToJavaMap().containsKey(eObjs.get(1)));
	}

	@Test
	void nothingIsPushedToJavaWhileSynced() {
		Person ann = new Person("Ann", 40);
		EObject eAnn = syncer.initialSync(List.of(ann)).get(0);
		// This change happens outside track while the syncer still counts as synced after
		// initialSync, and ann's name is expected to stay "Ann".
		eAnn.eSet(name, "Anna");
		syncer.getEmfToJavaSyncer().addFeatureCall(eAnn, "name");
		syncer.incrementalEmfToJavaSync();
		assertEquals("Ann", ann.getName());
	}

	@Test
	void javaClassesAreSearchedInEveryDomainPackage() {
		assertSame(Pet.class, syncer.getEmfToJavaSyncer().getJavaClass("Pet"));
		// A name that matches no class in any domain package throws ClassNotFoundException.
		assertThrows(ClassNotFoundException.class, () -> syncer.getEmfToJavaSyncer().getJavaClass("Nobody"));
	}

	@Test
	void incrementalJavaToEmfSyncRereadsTheListedEObjects() {
		syncer.syncingStrategy = Syncer.SyncingStrategy.EAGER;
		Person ann = new Person("Ann", 40);
		ann.getKids().add(new Person("Cy", 5));
		EObject eAnn = syncer.initialSync(List.of(ann)).get(0);
		Person di = new Person("Di", 7);
		ann.setName("Anna");
		// The first kid is replaced by an unmapped Person; the sync below is expected to map di
		// and put its EObject in place of Cy's.
		ann.getKids().set(0, di);
		// The syncer is marked unsynced before the incremental sync, and the final assert expects
		// the sync to set it back to synced.
		syncer.setSynced(false);
		syncer.incrementalJavaToEmfSync(List.of(eAnn));
		assertEquals("Anna", eAnn.eGet(name));
		assertEquals(List.of(syncer.getJavaToEmfMap().get(di)), eAnn.eGet(kids));
		assertTrue(syncer.isSynced());
	}

	@Test
	void statsAndResourceReportTheSync() {
		syncer.setEnabledExtent(true);
		List<EObject> eObjs = syncer.initialSync(List.of(new Person("Ann", 40)));
		// The stats text is expected to carry a timing line, the count of mapped objects and a
		// count per EClass name.
		String stats = syncer.stats().toString();
		assertTrue(stats.contains("creation of EObjects (ms): "));
		assertTrue(stats.contains("#objects mapped: 1"));
		assertTrue(stats.contains("Person: 1"));
		assertTrue(syncer.getEmfToJavaSyncer().stats().toString().contains("creation of Objects (ms): "));
		// The resource made by initResource is the one getResource returns, and it holds the
		// EObjects in the order they were added.
		Resource resource = syncer.initResource(pk);
		resource.getContents().addAll(eObjs);
		assertSame(resource, syncer.getResource());
		assertEquals(eObjs, resource.getContents());
	}
}
