package cyledor.sample.pets;

/**
 * Lies in a second domain package, so that the EMF-to-Java side has to search past the first.
 */
public class Pet {
	public String name;

	public Pet() {
	}

	public Pet(String name) {
		this.name = name;
	}
}
