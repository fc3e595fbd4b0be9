/*
 * Streams an AI answer into one placeholder chat message by appending each delta to a buffer and
 * republishing the message list at most once per frame interval, while saving the whole chat at
 * most once per checkpoint interval. Every publish, save and state reset checks a generation
 * number, so a stream from an older generation stops touching repository state once chatGeneration
 * moves on. The chat is saved before streaming starts and again in finally, where the message gets
 * its final status and the busy flag and job are cleared.
 */
package cn.lorreza.lightxgbeta.data

import android.os.SystemClock
import cn.lorreza.lightxgbeta.domain.ChatMessage
import cn.lorreza.lightxgbeta.domain.Preferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Deltas arriving at t, t+10, t+20 and t+30 ms are published only at t and t+30, since each
 * publish needs a gap of at least 24 ms.
 */
internal const val AI_STREAM_FRAME_MS = 24L
internal const val AI_STREAM_CHECKPOINT_MS = 3_000L

context(repository: CampusRepository)
                internal suspend fun ask(
                    generation: Long,
                    p: Preferences,
                    conversation: List<ChatMessage>,
                    course: String?,
                    answer: ChatMessage,
                ) {
                    val buffer = StringBuilder()
                    // Starting at zero makes the first delta publish at once, as uptime is far
                    // above 24 ms.
                    var lastFrame = 0L
                    var lastCheckpoint = SystemClock.uptimeMillis()
                    // An Error escaping every catch below still leaves the message marked with
                    // this status in finally.
                    var terminal = "interrupted"
                    fun publish(status: String = "streaming") {
                        // A stale generation returns here, so it cannot overwrite a newer chat;
                        // only the entry with answer's id is replaced, and if none matches the
                        // list is unchanged.
                        if (generation != repository.chatGeneration) return
                        repository.messages = repository.messages.map {
                            if (it.id == answer.id) {
                                it.copy(text = buffer.toString(), status = status)
                            } else {
                                it
                            }
                        }
                    }
                    try {
                        withContext(Dispatchers.IO) {
                            repository.saveChat(generation)
                        }
                        // The whole stream gets 900 seconds; expiry throws
                        // TimeoutCancellationException, caught first below.
                        withTimeout(900_000L) {
                            DeepSeekApi.stream(p.deepSeekKey, p.aiModel, conversation, course).collect { delta ->
                                if (generation != repository.chatGeneration) return@collect
                                // Text is buffered even between frames, so the next publish shows
                                // everything received since the last one.
                                buffer.append(delta)
                                val now = SystemClock.uptimeMillis()
                                if (now - lastFrame >= AI_STREAM_FRAME_MS) {
                                    lastFrame = now
                                    publish()
                                    withContext(Dispatchers.IO) {
                                        if (generation == repository.chatGeneration) {
                                            // The whole conversation is saved at most once per
                                            // AI_STREAM_CHECKPOINT_MS.
                                            if (now - lastCheckpoint >= AI_STREAM_CHECKPOINT_MS) {
                                                lastCheckpoint = now
                                                repository.saveChat(generation)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only when the flow completes without throwing.
                        terminal = "complete"
                    } catch (event: TimeoutCancellationException) {
                        // This catch must precede the CancellationException one, since the timeout
                        // is a subtype and would otherwise be marked stopped.
                        terminal = "interrupted"
                        if (generation == repository.chatGeneration) repository.tell("AI 回答超时，已保留未完成内容")
                    } catch (event: CancellationException) {
                        // Plain cancellation marks the answer stopped and shows no message.
                        terminal = "stopped"
                    } catch (event: Exception) {
                        terminal = "interrupted"
                        if (generation == repository.chatGeneration) {
                            // A CampusApiException shows its own message; any other exception gets
                            // the generic text.
                            repository.tell((event as? CampusApiException)?.message ?: "AI 请求未完成，已保留收到的内容")
                        }
                    } finally {
                        // Whatever the outcome, keep the text received so far and persist it.
                        publish(terminal)
                        // NonCancellable lets the final save run even when this job was cancelled;
                        // outside the IO switch, so returning from it is not cancelled either.
                        // runCatching keeps a save failure from skipping the busy-state reset
                        // below.
                        withContext(NonCancellable) {
                            withContext(Dispatchers.IO) { runCatching { repository.saveChat(generation) } }
                        }
                        // Only the current generation clears busy state, so an older stream cannot
                        // null a newer request's job.
                        if (generation == repository.chatGeneration) {
                            repository.aiBusy = false
                            repository.aiJob = null
                        }
                    }
                }
