/*
 * Synchronizes a didactic unit's resource files into a local cache directory and loads the unit's
 * pages, reporting progress and results to the view. synchronizeResources builds the cache and
 * remote paths and fetches the list of resource names on an IO thread. On the main thread it then
 * starts one synchronization per name. Each result updates shared counters, and once all resources
 * succeed a post step runs with the cache path and the saved list. The paths, the list and the
 * counters are fields shared across these steps, so synchronizeResources must set them before the
 * other two synchronization methods run. Every subscription is kept in one CompositeDisposable
 * that stop clears.
 */
package com.welvara.vga.didacticunit

import com.welvara.vga.extensions.buildCachePath
import com.welvara.vga.extensions.buildDidacticUnitRemotePath
import com.welvara.vga.extensions.createDidacticUnitDirectory
import com.welvara.vga.extensions.didacticUnitDeleteDownloadCompletedFile
import com.welvara.vga.extensions.didacticUnitDownloaded
import com.welvara.vga.model.Page
import com.welvara.vga.model.RemoteDataSource
import com.welvara.vga.model.RemoteFileSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File

// Presenter: links the app's business logic with the user interface
class DidacticUnitPresenter (
        private var viewInterface: DidacticUnitContract.ViewInterface,
        private var remoteDataSource: RemoteDataSource,
        private var remoteFileSource: RemoteFileSource) : DidacticUnitContract.PresenterInterface {

    /**
     * The number of names in the current list, which is the target the two counters below are
     * compared against. All three counters are changed only in observers that receive on
     * AndroidSchedulers.mainThread(), so they are not updated from two threads at once.
     */
    private var resourceCount = 0
    private var synchronizedResources = 0
    private var failedResources = 0

    /**
     * Holds every active subscription so that stop can dispose them together; clear() leaves the
     * container usable for later calls.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Saved by the list observer and handed unchanged to the post step.
     */
    private var didacticUnitResourceList : List<String> = emptyList()
    /**
     * Both paths are set by synchronizeResources and then read by synchronizeResource and
     * postSynchronizeResources.
     */
    private var didacticUnitRemotePath = ""
    private var didacticUnitCachePath = ""

    /**
     * Returns a function rather than an Observable, so the remote source is called only when
     * invoke runs in synchronizeResources; the other get…Observable helpers follow the same
     * pattern.
     */
    private fun getSynchronizeResourcesObservable() :  (String) -> Observable<List<String>> {
        return { didacticUnitRemotePath ->
            remoteFileSource.getDidacticUnitResourcesList(didacticUnitRemotePath)
        }
    }

    private fun getSynchronizeResourcesObserver(): DisposableObserver<List<String>> {
        return object : DisposableObserver<List<String>>() {
            override fun onComplete()  { }
            override fun onNext(didacticUnitResources: List<String>) {
                // An empty list ends synchronization as a failure without starting any resource
                // download.
                if (didacticUnitResources.isEmpty())
                {
                    viewInterface.hideProgress()
                    viewInterface.didacticUnitSynchronizationResult(false)
                }
                else
                {
                    didacticUnitDeleteDownloadCompletedFile(didacticUnitCachePath)
                    didacticUnitResourceList = didacticUnitResources
                    resourceCount = didacticUnitResources.size
                    // A new synchronization counts its results from zero.
                    synchronizedResources = 0
                    failedResources = 0
                    // Each call opens its own subscription, so results can arrive in any order;
                    // only their totals matter.
                    didacticUnitResources.forEach { resourceName -> synchronizeResource(resourceName) }
                }
            }
            override fun onError(e: Throwable) {
                viewInterface.hideProgress()
                viewInterface.didacticUnitSynchronizationResult(false)
            }
        }
    }

    private fun getSynchronizeResourceObservable() : (String, String, String) -> Observable<Boolean> {
        return { resourceName, didacticUnitCachePath, didacticUnitRemotePath ->
            remoteFileSource.synchronizeResource(resourceName, didacticUnitCachePath, didacticUnitRemotePath)
        }
    }

    private fun getSynchronizeResourceObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onComplete() { }
            override fun onNext(success: Boolean) {
                // The post step runs only once every listed resource has reported success. For
                // example, with 3 resources and results true, true, true, it fires on the third.
                // Once all have reported and any of them failed, synchronization ends as a failure.
                if (success) ++synchronizedResources else ++failedResources
                if (synchronizedResources == resourceCount) postSynchronizeResources()
                else if (synchronizedResources + failedResources == resourceCount) {
                    viewInterface.hideProgress()
                    viewInterface.didacticUnitSynchronizationResult(false)
                }
            }
            /**
             * An error here updates neither counter and shows the error message instead of a
             * synchronization result.
             */
            override fun onError(e: Throwable) {
                viewInterface.hideProgress()
                viewInterface.displayError(e.message.toString())
            }
        }
    }

    private fun getPostSynchronizeResourcesObservable() :  (String, List<String>) -> Observable<Boolean> {
        return { didacticUnitCachePath, didacticUnitResourceList ->
            remoteFileSource.postSynchronizeResources(didacticUnitCachePath, didacticUnitResourceList)
        }
    }

    private fun getPostSynchronizeResourcesObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onComplete()  { }
            /**
             * The Boolean from the post step is passed straight to the view as the final
             * synchronization result.
             */
            override fun onNext(success: Boolean) {
                viewInterface.hideProgress()
                viewInterface.didacticUnitSynchronizationResult(success)
            }
            /**
             * An error here ends synchronization as a failure.
             */
            override fun onError(e: Throwable) {
                viewInterface.hideProgress()
                viewInterface.didacticUnitSynchronizationResult(false)
            }
        }
    }

    private fun getLoadDidacticUnitObservable(): (String, Int) -> Observable<List<Page>> {
        return { level, didacticUnitNumber ->
            remoteDataSource.getDidacticUnitPages(level, didacticUnitNumber)
        }
    }

    private fun getLoadDidacticUnitObserver(): DisposableObserver<List<Page>> {
        return object : DisposableObserver<List<Page>>() {
            override fun onComplete() {}
            /**
             * Each emitted page list opens the unit in the view; an error shows its message
             * instead.
             */
            override fun onNext(pages: List<Page>) {
                viewInterface.openDidacticUnit(pages)
            }
            override fun onError(e: Throwable) {
                viewInterface.displayError(e.message.toString())
            }
        }
    }
    /**
     * Order matters: the cache path is built and its directory created before subscribing, because
     * every later step reads didacticUnitCachePath.
     */
    override fun synchronizeResources(level: String, didacticUnitNumber: Int, cacheDirectory: File) {
        // The unit number is turned into a String because the path helpers take it in that form.
        didacticUnitCachePath = buildCachePath(cacheDirectory, level, didacticUnitNumber.toString())
        createDidacticUnitDirectory(didacticUnitCachePath)
        didacticUnitRemotePath = buildDidacticUnitRemotePath(level, didacticUnitNumber.toString())
        val observer = getSynchronizeResourcesObservable()
                .invoke(didacticUnitRemotePath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getSynchronizeResourcesObserver())
        compositeDisposable.add(observer)
        // Progress is shown after subscribing. When this runs on the main thread, observeOn queues
        // the observer's hideProgress for later, so the hide cannot come before this show.
        viewInterface.showProgress()
    }

    /**
     * Called once per listed name by the list observer, using the paths stored by
     * synchronizeResources.
     */
    fun synchronizeResource(resourceName: String) {
        val observer = getSynchronizeResourceObservable()
                .invoke(resourceName, didacticUnitCachePath, didacticUnitRemotePath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getSynchronizeResourceObserver())
        compositeDisposable.add(observer)
    }

    /**
     * Started by the resource observer only after every resource has reported success.
     */
    fun postSynchronizeResources()  {
        val observer = getPostSynchronizeResourcesObservable()
                .invoke(didacticUnitCachePath, didacticUnitResourceList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getPostSynchronizeResourcesObserver())
        compositeDisposable.add(observer)
    }

    override fun loadDidacticUnit(level: String, didacticUnitNumber: Int) {
        val observer = getLoadDidacticUnitObservable()
                .invoke(level, didacticUnitNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getLoadDidacticUnitObserver())
        compositeDisposable.add(observer)
    }

    /**
     * Only delegates to didacticUnitDownloaded with the same arguments; no presenter state is read
     * or changed.
     */
    override fun didacticUnitReady(cacheDirectory: File, level: String, didacticUnit: String) : Boolean {
        return didacticUnitDownloaded(cacheDirectory, level, didacticUnit)
    }
    /**
     * Disposing pending subscriptions stops any later callback from reaching the view.
     */
    override fun stop() { compositeDisposable.clear() }
}
