/*
 * Builds a row template that carries only the compound types set by withCompoundTypes. If build is
 * called first, the template gets null.
 */
package org.eclipse.swt.predicateeditor;

import java.util.EnumSet;

import org.eclipse.swt.widgets.PredicateEditor;

public class CompoundPredicateEditorRowTemplateBuilder {

    private EnumSet<PredicateEditor.CompoundPredicateType> compoundTypes;

    public CompoundPredicateEditorRowTemplateBuilder withCompoundTypes(EnumSet<PredicateEditor.CompoundPredicateType> predicateTypes) {
        this.compoundTypes = predicateTypes;
        return this;
    }

    public PredicateEditorRowTemplate build() {
        PredicateEditorRowTemplate template = new PredicateEditorRowTemplate();
        template.setCompoundTypes(compoundTypes);
        return template;
    }
}
