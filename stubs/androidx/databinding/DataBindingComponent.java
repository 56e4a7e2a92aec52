// Stand-in for the interface the data-binding compiler writes into every app that has <layout>
// layouts (the library ships none). Generated bindings take it in their constructors; the app
// declares no binding adapters that need an instance, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
