/*
 * Shows a searchable list of feature rows, where the search text goes to
 * MoreViewModel.buildAllRows on every change or submit and the result replaces the adapter's rows.
 * The view is inflated in onCreateView. onViewCreated then creates the adapter and layout manager,
 * wires the search listener and the recycler, and observes the current patient so the list is
 * rebuilt with a null query. onResume asks the shared data model to update, which can in turn fire
 * that observer.
 */
package com.qualetra.onechartpatient.scenes.more.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SearchView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.adapters.UniversalFeatureAdapter
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.scenes.more.viewModels.MoreViewModel

@Suppress("DEPRECATION")
class MoreFragment : DefaultFragment() {

    private lateinit var universalFeatureAdapter : UniversalFeatureAdapter
    private lateinit var moreLayoutManager : RecyclerView.LayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setToolbarTitle("")

        val view = inflater.inflate(R.layout.fragment_more, container, false)

        // Clicking anywhere on the collapsed search bar expands it for typing, not only its icon.
        view.findViewById<SearchView>(R.id.moreSearchBar).setOnClickListener {
            view.findViewById<SearchView>(R.id.moreSearchBar).setIconified(false)
        }
        return view
    }

    override fun onViewCreated(view : View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pan mode is set on the host activity's window as a whole, not just on this fragment.
        requireActivity().window.setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN))

        universalFeatureAdapter = UniversalFeatureAdapter()
        moreLayoutManager = LinearLayoutManager(context)

        val searchView = view.findViewById<SearchView>(R.id.moreSearchBar)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query : String?): Boolean {
                universalFeatureAdapter.update(MoreViewModel.buildAllRows(query.toString()))
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                universalFeatureAdapter.update(MoreViewModel.buildAllRows(newText.toString()))
                return false
            }
        })

        requireView().findViewById<RecyclerView>(R.id.moreRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = moreLayoutManager
            adapter = universalFeatureAdapter
        }

        // A patient change rebuilds the list with a null query and ignores any text in the search
        // bar.
        dataViewModel.currentPatient.observe(viewLifecycleOwner, {
            if (this@MoreFragment.view != null) {
                universalFeatureAdapter.update(MoreViewModel.buildAllRows(null))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        dataViewModel.update()
    }
}
