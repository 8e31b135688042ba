package com.selsavio.cordage.plugins.automation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What a step of an automation rule passes on: the objects that go on to the next steps, and the
 * id of the step that produced them.
 */
public class ActionOutput {

	@NotNull
	private final List<ActionObject> objects;
	@NotNull
	private final String nodeId;

	public ActionOutput(@NotNull List<ActionObject> objects, @NotNull String nodeId) {
		// The list is kept as given, not copied, so later changes by the caller show through.
		this.objects = objects;
		this.nodeId = nodeId;
	}

	@NotNull
	public List<ActionObject> getObjects() {
		return objects;
	}

	@NotNull
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * The output of a step that passes all its objects on in a single flow.
	 */
	@NotNull
	public static List<ActionOutput> getSingleOrdersFlowOutput(@NotNull List<ActionObject> objects, @NotNull String nodeId) {
		List<ActionOutput> outputs = new ArrayList<ActionOutput>();
		// The objects are copied here, so later changes to the caller's list don't reach this
		// output.
		outputs.add(new ActionOutput(new ArrayList<ActionObject>(objects), nodeId));
		return outputs;
	}
}
