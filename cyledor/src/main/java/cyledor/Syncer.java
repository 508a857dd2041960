/*
 * Central shared state for two-way syncing between Java objects and EMF EObjects. It holds the
 * Java-to-EMF and EMF-to-Java maps, a per-EClass extent, tracked collections, flags and an
 * optional resource. The constructor wires up the two direction syncers, and each one receives
 * this instance so it reads and writes the same maps. initialSync and the incremental methods
 * delegate to those syncers and set synced. track clears synced after running an action.
 */
package cyledor;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.Pure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Syncer {
	/**
	 * With LAZY, new EObjects start with default feature values; with EAGER, their features are
	 * filled when they are created.
	 */
	public static enum SyncingStrategy {
		LAZY,

		EAGER;
	}

	public static enum ObjectChangeType {
		ADD,

		REMOVE;
	}

	/**
	 * When true, JavaToEmfSyncer records each EObject it creates under its EClass. Off by default,
	 * which leaves stats without per-class counts.
	 */
	@Accessors
	private boolean enabledExtent = false;

	@Accessors
	private boolean synced = false;

	/**
	 * True only while track's action is running.
	 */
	@Accessors
	private boolean trackingUpdates = false;

	@Accessors
	private JavaToEmfSyncer javaToEmfSyncer;

	@Accessors
	private EmfToJavaSyncer emfToJavaSyncer;

	/**
	 * Read at EObject creation time, so it must be set before initialSync to have effect.
	 */
	public SyncingStrategy syncingStrategy = SyncingStrategy.LAZY;

	@Accessors
	private Map<Object, EObject> javaToEmfMap = CollectionLiterals.<Object, EObject>newHashMap();

	@Accessors
	private Map<EObject, Object> emfToJavaMap = CollectionLiterals.<EObject, Object>newHashMap();

	@Accessors
	private final Map<EClass, List<EObject>> extent = CollectionLiterals.<EClass, List<EObject>>newHashMap();

	/**
	 * Maps a Java collection to an EObject and a feature name. HashMap keys use the collection's
	 * own equals and hashCode, which compare contents for standard lists and sets.
	 */
	@Accessors
	private final Map<Collection<?>, Pair<EObject, String>> trackedCollections = CollectionLiterals.<Collection<?>, Pair<EObject, String>>newHashMap();

	private Logger logger = LoggerFactory.getLogger(Syncer.class);

	@Accessors
	private Resource resource;

	/**
	 * Both sub-syncers get this instance before the maps are resized; they only keep the
	 * reference.
	 */
	public Syncer(EPackage pk, int expectedSize, DAOResolver daoResolver, List<String> javaDomainPackages) {
		this.javaToEmfSyncer = new JavaToEmfSyncer(this, daoResolver, pk, expectedSize);
		this.emfToJavaSyncer = new EmfToJavaSyncer(this, javaDomainPackages, pk);

		// Replaces the field initializers. For example, expectedSize 700 gives 700 / 0.7 = 1000
		// expected entries.
		this.javaToEmfMap = Maps.<Object, EObject>newHashMapWithExpectedSize(((int) (expectedSize / 0.7)));
		this.emfToJavaMap = Maps.<EObject, Object>newHashMapWithExpectedSize(((int) (expectedSize / 0.7)));

	}

	/**
	 * The "*" key registers the factory for every file extension. Registering the package under
	 * its nsURI lets the resource set resolve the model's types. The resource file is resource.xmi
	 * in the working directory.
	 */
	public Resource initResource(EPackage pk) {
		ResourceSet rs = new ResourceSetImpl();
		Map<String, Object> _extensionToFactoryMap = rs.getResourceFactoryRegistry().getExtensionToFactoryMap();
		ResourceFactoryImpl _resourceFactoryImpl = new ResourceFactoryImpl();
		// The "*" key registers the factory for every file extension.
		_extensionToFactoryMap.put("*", _resourceFactoryImpl);

		rs.getPackageRegistry().put(pk.getNsURI(), pk);
		URI uri = URI.createFileURI(new File("resource.xmi").getAbsolutePath());

		// createResource makes a new empty resource in the set without loading the file.
		this.resource = rs.createResource(uri);
		return this.resource;
	}

	/**
	 * Appends this syncer's mapping count and per-class extent sizes to JavaToEmfSyncer's timing
	 * stats.
	 */
	public CharSequence stats() {
		StringConcatenation _builder = new StringConcatenation();
		CharSequence _stats = this.javaToEmfSyncer.stats();
		_builder.append(_stats);
		_builder.newLineIfNotEmpty();
		_builder.append("#objects mapped: ");
		Set<Map.Entry<Object, EObject>> _entrySet = this.javaToEmfMap.entrySet();
		int _size = _entrySet.size();
		_builder.append(_size);
		_builder.newLineIfNotEmpty();
		{
			Set<Map.Entry<EClass, List<EObject>>> _entrySet_1 = this.extent.entrySet();
			for(final Map.Entry<EClass, List<EObject>> entry : _entrySet_1) {
				EClass _key = entry.getKey();
				String _name = _key.getName();
				_builder.append(_name);
				_builder.append(": ");
				List<EObject> _value = entry.getValue();
				int _size_1 = _value.size();
				_builder.append(_size_1);
				_builder.newLineIfNotEmpty();
			}
		}
		return _builder;
	}

	/**
	 * Clears the extent list for the type only; the Java/EMF mappings for those objects remain. A
	 * type with no extent list is left as it is.
	 */
	public void unload(final EClass type) {
		List<EObject> _get = this.extent.get(type);
		if ((_get != null)) {
			_get.clear();
		}
	}

	/**
	 * Clears every map and the sub-syncers' state; the flags, the strategy and the resource are
	 * kept.
	 */
	public void reset() {
		javaToEmfMap.clear();
		emfToJavaMap.clear();
		this.extent.clear();
		this.trackedCollections.clear();
		this.javaToEmfSyncer.clear();
		this.emfToJavaSyncer.clear();
	}

	public List<EObject> initialSync(final Collection<?> objectCol) {
		return this.javaToEmfSyncer.sync(objectCol);
	}

	/**
	 * Marks the syncer as synced after pushing Java changes to EMF.
	 */
	public Object incrementalJavaToEmfSync(final List<EObject> eObjList) {
		// Always returns true, boxed as an Object.
		boolean _xblockexpression = false;
		{
			this.javaToEmfSyncer.synchJavaToEmf(eObjList);
			this.synced = true;
			_xblockexpression = true;
		}
		return _xblockexpression;
	}

	public boolean incrementalEmfToJavaSync() {
		boolean _xblockexpression = false;
		{
			this.emfToJavaSyncer.synchEmfToJava();
			this.synced = true;
			_xblockexpression = true;
		}
		return _xblockexpression;
	}

	/**
	 * Runs the action with trackingUpdates on, then marks the model as not synced; always returns
	 * false.
	 */
	public boolean track(final Procedures.Procedure0 action) {
		boolean _xblockexpression = false;
		{
			this.trackingUpdates = true;
			action.apply();
			this.synced = false;
			this.trackingUpdates = false;
			_xblockexpression = false;
		}
		return _xblockexpression;
	}

	@Pure
	public boolean isEnabledExtent() {
		return this.enabledExtent;
	}

	public void setEnabledExtent(final boolean enabledExtent) {
		this.enabledExtent = enabledExtent;
	}

	@Pure
	public boolean isSynced() {
		return this.synced;
	}

	public void setSynced(final boolean synced) {
		this.synced = synced;
	}

	@Pure
	public boolean isTrackingUpdates() {
		return this.trackingUpdates;
	}

	public void setTrackingUpdates(final boolean trackingUpdates) {
		this.trackingUpdates = trackingUpdates;
	}

	@Pure
	public JavaToEmfSyncer getJavaToEmfSyncer() {
		return this.javaToEmfSyncer;
	}

	public void setJavaToEmfSyncer(final JavaToEmfSyncer javaToEmfSyncer) {
		this.javaToEmfSyncer = javaToEmfSyncer;
	}

	@Pure
	public EmfToJavaSyncer getEmfToJavaSyncer() {
		return this.emfToJavaSyncer;
	}

	public void setEmfToJavaSyncer(final EmfToJavaSyncer emfToJavaSyncer) {
		this.emfToJavaSyncer = emfToJavaSyncer;
	}

	@Pure
	public Map<Object, EObject> getJavaToEmfMap() {
		return this.javaToEmfMap;
	}

	public void setJavaToEmfMap(final Map<Object, EObject> javaToEmfMap) {
		this.javaToEmfMap = javaToEmfMap;
	}

	@Pure
	public Map<EObject, Object> getEmfToJavaMap() {
		return this.emfToJavaMap;
	}

	public void setEmfToJavaMap(final Map<EObject, Object> emfToJavaMap) {
		this.emfToJavaMap = emfToJavaMap;
	}

	@Pure
	public Map<EClass, List<EObject>> getExtent() {
		return this.extent;
	}

	@Pure
	public Map<Collection<?>, Pair<EObject, String>> getTrackedCollections() {
		return this.trackedCollections;
	}

	@Pure
	public Resource getResource() {
		return this.resource;
	}

	public void setResource(final Resource resource) {
		this.resource = resource;
	}
}
