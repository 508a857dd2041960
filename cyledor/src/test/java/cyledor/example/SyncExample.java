package cyledor.example;

import cyledor.DAOResolver;
import cyledor.Syncer;
import cyledor.sample.Person;
import cyledor.sample.SampleModel;
import cyledor.sample.pets.Pet;
import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A short runnable example: an EAGER sync of a Person with a Pet, a change of both EObjects under
 * track, and the incremental sync back into the Java objects.
 */
public class SyncExample {
	public static void main(String[] args) {
		Syncer syncer = new Syncer(SampleModel.create(), 10, new DAOResolver(), List.of(SampleModel.DOMAIN_PACKAGES));
		syncer.syncingStrategy = Syncer.SyncingStrategy.EAGER;
		syncer.setEnabledExtent(true);
		Person ann = new Person("Ann", 40);
		ann.pet = new Pet("Rex");
		EObject eAnn = syncer.initialSync(List.of(ann)).get(0);
		EObject ePet = (EObject) eAnn.eGet(eAnn.eClass().getEStructuralFeature("pet"));
		System.out.println("before: " + ann);
		syncer.track(() -> {
			eAnn.eSet(eAnn.eClass().getEStructuralFeature("age"), 41);
			ePet.eSet(ePet.eClass().getEStructuralFeature("name"), "Max");
			syncer.getEmfToJavaSyncer().addFeatureCall(eAnn, "age");
			syncer.getEmfToJavaSyncer().addFeatureCall(ePet, "name");
		});
		syncer.incrementalEmfToJavaSync();
		System.out.println("after:  " + ann);
		System.out.println(syncer.stats());
	}
}
