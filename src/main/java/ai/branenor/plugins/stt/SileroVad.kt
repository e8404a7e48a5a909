/*
 * Runs a voice-activity ONNX model one PCM frame at a time. probability scales 16-bit samples to
 * floats, feeds them with the h/c state and a fixed 16000 rate, copies the returned hn/cn back
 * into h and c, and returns the output score. Frames of one stream must go in order, and reset
 * must run between streams.
 */
package ai.branenor.plugins.stt

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * Silero VAD (ONNX) inference:
 * input [1, N] f32 + h/c [2,1,64] f32 + sr [1] i64 16000 -> output [1] f32
 * speech probability. The h/c state is carried from frame to frame.
 */
class SileroVad(model: ByteArray) : AutoCloseable {
  private val env = OrtEnvironment.getEnvironment()
  private val session = OrtSession.SessionOptions().use { opts ->
    opts.setIntraOpNumThreads(1)
    opts.setInterOpNumThreads(1)
    env.createSession(model, opts)
  }
  private var h = FloatArray(2 * 64)
  private var c = FloatArray(2 * 64)

  override fun close() { session.close() }

  /** Probability that the 16-bit [pcm] frame contains speech. */
  fun probability(pcm: ShortArray): Float {
    // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
    val samples = FloatArray(pcm.size) { pcm[it] / 32768f }
    val input = OnnxTensor.createTensor(env, FloatBuffer.wrap(samples), longArrayOf(1, samples.size.toLong()))
    input.use { it ->
      val state = OnnxTensor.createTensor(env, FloatBuffer.wrap(h), longArrayOf(2, 1, 64))
      state.use { st ->
        val cstate = OnnxTensor.createTensor(env, FloatBuffer.wrap(c), longArrayOf(2, 1, 64))
        cstate.use { cs ->
          val sr = OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(16000)), longArrayOf(1))
          sr.use { s ->
            val feeds = mapOf("input" to it, "h" to st, "c" to cs, "sr" to s)
            session.run(feeds).use { out ->
              val hn = out["hn"].get() as OnnxTensor
              // Outputs are read inside out.use because closing the results frees these tensors;
              // each get copies 128 floats into the state arrays.
              hn.floatBuffer.get(h)
              val cn = out["cn"].get() as OnnxTensor
              cn.floatBuffer.get(c)
              val output = out["output"].get() as OnnxTensor
              return output.floatBuffer.get(0)
            }
          }
        }
      }
    }
  }

  fun reset() { h.fill(0f); c.fill(0f) }
}
