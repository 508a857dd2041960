package cyledor.sample;

import cyledor.sample.pets.Pet;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain Java class of the sample domain; its features are read and written through getters and
 * setters (name, favourite, partner, kids) or public fields (age, pet).
 */
public class Person {
	private String name;
	public int age;
	private Color favourite = Color.RED;
	private Person partner;
	private final List<Person> kids = new ArrayList<>();
	public Pet pet;

	public Person() {
	}

	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Color getFavourite() {
		return favourite;
	}

	public void setFavourite(Color favourite) {
		this.favourite = favourite;
	}

	public Person getPartner() {
		return partner;
	}

	public void setPartner(Person partner) {
		this.partner = partner;
	}

	public List<Person> getKids() {
		return kids;
	}

	@Override
	public String toString() {
		return "Person[name=" + name + ", age=" + age + ", favourite=" + favourite + ", kids=" + kids.size()
				+ ", pet=" + (pet == null ? null : pet.name) + "]";
	}
}
