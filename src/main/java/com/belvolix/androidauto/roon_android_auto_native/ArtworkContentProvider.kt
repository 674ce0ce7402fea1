package com.belvolix.androidauto.roon_android_auto_native

import androidauto.pigeon.ArtworkSizeClamp
import androidauto.pigeon.ArtworkStateStore
import androidauto.pigeon.ArtworkSurface
import androidauto.pigeon.ArtworkTreatmentRenderer
import androidauto.pigeon.ArtworkUriSigner
import androidauto.pigeon.CacheEvictor
import androidauto.pigeon.ChannelException
import androidauto.pigeon.BridgeApi
import androidauto.pigeon.PlaceholderProvider
import androidauto.pigeon.SessionRegistry
import androidauto.pigeon.TileCache
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Semaphore

/**
 * Streams album artwork to Android Auto from the native AA service.
 *
 * URI shape: `content://<packageName>.aaArtwork/art?src=<artUri>&size=<px>&treatment=<t>&gen=<generation>&sig=<signature>`.
 *
 * `sig` is [ArtworkUriSigner]'s signature over a length-prefixed join of
 * `src`, `size`, `treatment` and `gen`; [openFile] rejects any URI whose
 * signature does not verify.
 */
class ArtworkContentProvider : ContentProvider() {

  override fun onCreate(): Boolean {
    // Without a context there is nothing to initialise yet; the provider
    // still reports a successful start.
    context?.let {
      ArtworkStateStore.INSTANCE.init(it, ArtworkUriSigner.INSTANCE.bind(it))
    }
    // This returns true even without a context. providerContext fails later calls that need one.
    return true
  }

  override fun getType(uri: Uri): String = "image/*"

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? =
    throw UnsupportedOperationException("artwork is read-only")

  override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<out String>?,
  ): Int = throw UnsupportedOperationException("artwork is read-only")

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
    throw UnsupportedOperationException("artwork is read-only")

  /**
   * Resolves, fits, and streams one artwork tile, or fails the call.
   *
   * Every failure surfaces as a [FileNotFoundException], which the Android
   * framework reports to the client as an open error.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    // Any mode other than exactly "r" is rejected before the signature is checked.
    if (mode != "r") rejectUntrusted("artwork is read-only")
    // The signature is checked before any other parameter is used, so the size and treatment
    // parsed below come from a verified URI.
    val src = validatedSource(uri)
    val size = parseSize(uri)
    val treatment = ArtworkTreatment.parse(uri.getQueryParameter("treatment"))

    // The node keys registered for this exact tile variant.
    val request = TileCache.INSTANCE.getNodes(TileCache.INSTANCE.buildKey(src, size, treatment))
    // This runs before the session check, so the ready hook hears of the requesters even when no
    // bridge is up.
    notifyChanged(request)

    val session = SessionRegistry.session
      // The Dart bridge that materialises artwork is gone.
      ?: failResolve("no Dart bridge; the v2 service is not running", request)

    val source = when (val resolved = resolveLimited(session, src, size, request)) {
      is ArtworkResult.Materialised -> resolveCachedFile(resolved.path, request)
      // The placeholder bypasses the cache containment check because it comes from
      // PlaceholderProvider, not from a Dart path.
      ArtworkResult.NoArtwork -> placeholderFile(size)
    }
    val file = applyTreatment(source, treatment, size)

    return try {
      ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    } catch (e: FileNotFoundException) {
      failResolve("artwork disappeared before it could be opened", request)
    }.also { if (file !== source) trimTintedCache() }
  }

  /**
   * The requested fit, 256 when absent or not a number, clamped by
   * [ArtworkSizeClamp].
   */
  private fun parseSize(uri: Uri): Int =
    ArtworkSizeClamp.INSTANCE.clampSize(uri.getQueryParameter("size")?.toIntOrNull() ?: 256)

  /**
   * Returns the source render unchanged for [ArtworkTreatment.NONE];
   * otherwise the tinted copy, rendering it when no copy at least as new
   * as the source exists yet.
   */
  private fun applyTreatment(
    source: File,
    treatment: ArtworkTreatment,
    size: Int,
  ): File {
    if (treatment == ArtworkTreatment.NONE) return source
    // The name is the source file name plus the lowercased treatment, so each source and treatment
    // pair gets its own file.
    val output = File(
      File(cacheDirectory(), TintedArtworkDir),
      "${source.name}-${treatment.name.lowercase()}.png",
    )
    // A tinted copy older than its source is rendered again, so a refreshed source never serves a
    // stale tint.
    if (output.isFile && output.lastModified() >= source.lastModified()) return output
    return ArtworkTreatmentRenderer.INSTANCE.render(source, output, treatment, size)
      // The source can be present yet undecodable, which leaves nothing to
      // render a treatment from.
      ?: failWith("artwork did not decode, so it could not be tinted")
  }

  /**
   * Caps the tinted directory so it cannot grow without bound; the oldest
   * files are dropped down to the cap.
   */
  private fun trimTintedCache() {
    val pluginCacheRoot = context?.cacheDir ?: return
    CacheEvictor.INSTANCE.evictOldest(File(pluginCacheRoot, TintedArtworkDir), TintedArtworkCacheCapBytes)
  }

  /**
   * Resolves under the process-wide concurrency cap, failing the call when
   * every slot is taken.
   */
  private fun resolveLimited(
    session: BridgeApi,
    src: String,
    size: Int,
    request: Set<String>,
  ): ArtworkResult {
    // tryAcquire never waits. On false, failResolve throws before the try, so release in the
    // finally only runs after a successful acquire.
    if (!resolveSlots.tryAcquire()) {
      failResolve("too many artwork resolves in flight", request)
    }
    try {
      return resolveArtwork(session, src, size, request)
    } finally {
      resolveSlots.release()
    }
  }

  /**
   * Asks Dart to materialise the artwork and blocks the calling thread for
   * at most [QUERY_TIMEOUT_MS] waiting for the reply.
   */
  private fun resolveArtwork(
    session: BridgeApi,
    src: String,
    size: Int,
    request: Set<String>,
  ): ArtworkResult {
    val deferred = scope.async {
      session.materialiseArtwork(src, size.toLong())
    }
    return try {
      val path = runBlocking {
        // A timeout throws TimeoutCancellationException, which the general catch below handles.
        withTimeout(QUERY_TIMEOUT_MS) { deferred.await() }
      }
      ArtworkResult.Materialised(path)
    } catch (e: ChannelException) {
      // NotFound is a precise "no artwork exists" answer, so the placeholder
      // is served. Anything else is a real failure.
      if (e.code == "notFound") {
        SessionRegistry.aaLog?.debug("artwork", "no artwork for $src; serving placeholder")
        return ArtworkResult.NoArtwork
      }
      failResolve("artwork could not be resolved: $e", request)
    } catch (e: Exception) {
      // Includes the timeout: the pending request is cancelled before the
      // call fails.
      deferred.cancel()
      failResolve("artwork could not be resolved: $e", request)
    }
  }

  /**
   * Resolves the materialised path to a file inside the cache directory.
   */
  private fun resolveCachedFile(
    path: String,
    request: Set<String>,
  ): File {
    // The separator matters: with a cache root of "/x/cache", a bare prefix test would also accept
    // "/x/cache2/a.png".
    val cacheRoot = cacheDirectory().canonicalFile
    val found = File(path).canonicalFile
    // Canonical paths resolve symlinks and `..`, so a path leading outside
    // the cache is rejected before it is ever opened.
    if (!found.path.startsWith(cacheRoot.path + File.separator)) {
      // Unlike an unresolved request, this neither bumps the generation nor calls the failure
      // hook.
      failWith("artwork resolved outside the cache")
    }
    if (!found.isFile) {
      failResolve("artwork disappeared after resolution", request)
    }
    return found
  }

  /**
   * The bundled no-artwork tile, at the fit AA asked for.
   */
  private fun placeholderFile(size: Int): File =
    PlaceholderProvider.INSTANCE.placeholderFile(providerContext(), size)
      ?: failWith("the bundled placeholder did not render")

  /**
   * Returns the `src` of a URI whose `sig` verifies against its `src`,
   * `size`, `treatment` and `gen`; rejects any other URI.
   */
  private fun validatedSource(uri: Uri): String {
    val src = uri.getQueryParameter("src")?.takeIf { !it.isBlank() }
      ?: rejectUntrusted("artwork uri carries no 'src'")
    // Absent fields verify as empty strings. buildUri always writes all four, so its URIs never
    // depend on this.
    val size = uri.getQueryParameter("size") ?: ""
    val treatment = uri.getQueryParameter("treatment") ?: ""
    val gen = uri.getQueryParameter("gen") ?: ""
    val verified = ArtworkUriSigner.INSTANCE.verify(
      joinKey(src, size, treatment, gen),
      uri.getQueryParameter("sig"),
    )
    if (!verified) rejectUntrusted("artwork uri is not signed by this process")
    return src
  }

  /**
   * Fails a resolve that could not be answered: bumps the artwork
   * generation, hands the request's node keys to the failure hook, and
   * throws.
   */
  private fun failResolve(detail: String, request: Set<String>): Nothing {
    // Bumping the generation means later buildUri calls can read a new gen, so their signed URIs
    // differ from the failed one.
    bumpGeneration()
    SessionRegistry.coreReachableHook?.invoke(request)
    failWith(detail)
  }

  /**
   * Rejects a URI that did not come out of this process's [buildUri].
   */
  private fun rejectUntrusted(reason: String): Nothing {
    SessionRegistry.aaLog?.debug("artwork", "untrusted artwork request rejected: $reason")
    throw FileNotFoundException(reason)
  }

  /**
   * Hands the requesters to the Dart-ready hook and records them as pending.
   * A no-op for an empty set, for the set already pending, or when no hook
   * is registered.
   */
  private fun notifyChanged(requesters: Set<String>) {
    // A repeat of the set already pending does not reach the hook again.
    if (requesters.isEmpty() || requesters == SessionRegistry.pendingKeys) return
    val notify = SessionRegistry.dartReadyHook ?: return
    SessionRegistry.pendingKeys = requesters
    notify.invoke(requesters)
  }

  private fun cacheDirectory(): File = providerContext().cacheDir

  private fun providerContext(): Context = context ?: failWith("provider has no context")

  /**
   * Fails the call with [FileNotFoundException] after logging [reason] as a
   * warning.
   */
  private fun failWith(reason: String): Nothing {
    SessionRegistry.aaLog?.warn("artwork", reason)
    throw FileNotFoundException(reason)
  }

  sealed interface ArtworkResult {
    @JvmInline
    value class Materialised(val path: String) : ArtworkResult
    data object NoArtwork : ArtworkResult
  }

  companion object {
    /** The most resolves this provider runs at once. */
    private const val MAX_CONCURRENT_RESOLVES = 8
    private const val TintedArtworkDir = "aa-artwork-tinted"

    // 32 MiB cap for the tinted directory.
    private const val TintedArtworkCacheCapBytes: Long = 32L * 1024 * 1024

    /** How long a resolve waits for Dart's reply. */
    private const val QUERY_TIMEOUT_MS = 10_000L

    private val resolveSlots = Semaphore(MAX_CONCURRENT_RESOLVES)
    /**
     * SupervisorJob keeps one failed resolve from cancelling the scope for the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Builds a signed artwork URI for this provider. When [nodeKey] is given
     * it is registered against the tile variant the URI names.
     */
    fun buildUri(
      artworkUri: String,
      packageName: String,
      size: Int = 256,
      treatment: ArtworkTreatment = ArtworkTreatment.NONE,
      surface: ArtworkSurface = ArtworkSurface.BROWSE,
      nodeKey: String? = null,
    ): Uri {
      val sizeParam = size.toString()
      val treatmentParam = treatment.name.lowercase()
      val genParam = generationFor(surface).toString()
      // Without nodeKey, the URI is still signed but no node is registered, so nodesFor returns
      // nothing for it.
      if (nodeKey != null) {
        TileCache.INSTANCE.addNode(nodeKey, TileCache.INSTANCE.buildKey(artworkUri, size, treatment))
      }
      return Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority("$packageName.aaArtwork")
        .appendPath("art")
        .appendQueryParameter("src", artworkUri)
        .appendQueryParameter("size", sizeParam)
        .appendQueryParameter("treatment", treatmentParam)
        .appendQueryParameter("gen", genParam)
        .appendQueryParameter(
          "sig",
          ArtworkUriSigner.INSTANCE.signCanonical(joinKey(artworkUri, sizeParam, treatmentParam, genParam)),
        )
        .build()
    }

    fun generationFor(surface: ArtworkSurface): Long = ArtworkStateStore.INSTANCE.epochFor(surface)

    fun bumpGeneration() {
      ArtworkStateStore.INSTANCE.bumpAll()
    }

    fun resetGeneration() {
      ArtworkStateStore.INSTANCE.bumpBrowse()
    }

    // Length-prefixing each field keeps the joined form unambiguous.
    private fun joinKey(src: String, size: String, treatment: String, gen: String): String =
      listOf(src, size, treatment, gen).joinToString("|") { "${it.length}:$it" }
  }
}
