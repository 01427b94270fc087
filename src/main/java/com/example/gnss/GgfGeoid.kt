/*
 * Reads a gridded height file into memory and returns heights at points by bilinear interpolation.
 * load must run first. It reads the whole stream, checks the header size and signature, and reads
 * bounds, spacing, dimensions, multiplier and cell format from fixed little-endian offsets. It
 * then decodes the cells into a scaled FloatArray, stored row by row with row 0 at ymax. Until
 * load succeeds, geoidAt returns null.
 */
package com.example.gnss

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor

class GgfGeoid(private val inputStream: InputStream) {

    companion object {
        private const val GGF_HEADER_SIZE = 146
        private val SIG = "TNL GRID FILE\u0000".toByteArray(Charsets.US_ASCII)
    }

    private var ymin = 0.0
    private var ymax = 0.0
    private var xmin = 0.0
    private var xmax = 0.0
    private var dy = 0.0
    private var dx = 0.0
    private var nrows = 0
    private var ncols = 0

    // 전체 그리드를 FloatArray로 저장
    private var grid: FloatArray? = null

    @Throws(IOException::class)
    fun load() {
        // The stream is read to its end and closed here, so the stream passed in cannot be used
        // afterwards.
        val fileBytes = inputStream.readBytes()
        inputStream.close()

        // 1) 헤더(146B)
        if (fileBytes.size < GGF_HEADER_SIZE) {
            throw Exception("파일이 너무 작아서 GGF 헤더(146 bytes)를 읽을 수 없습니다.")
        }
        val headerBytes = fileBytes.copyOfRange(0, GGF_HEADER_SIZE)

        // 시그니처 확인 (2~15바이트)
        val sig = headerBytes.copyOfRange(2, 16)
        if (!sig.contentEquals(SIG)) {
            throw Exception("GGF 시그니처(TNL GRID FILE)가 맞지 않습니다.")
        }

        val buf = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN)

        ymin = buf.getDouble(0x30)
        ymax = buf.getDouble(0x38)
        xmin = buf.getDouble(0x40)
        xmax = buf.getDouble(0x48)
        dy   = buf.getDouble(0x50)
        dx   = buf.getDouble(0x58)

        nrows = buf.getInt(0x60)
        ncols = buf.getInt(0x64)

        val multiplier = buf.getDouble(0x80)

        val dataFormat = buf.get(0x8D).toInt()
        if (nrows < 2 || ncols < 2) {
            throw Exception("격자 크기가 이상합니다: nrows=$nrows, ncols=$ncols")
        }
        if (dx == 0.0 || dy == 0.0) {
            throw Exception("격자 간격이 0입니다: dx=$dx, dy=$dy")
        }

        // 2) 데이터 본문
        val dataOffset = GGF_HEADER_SIZE
        // The product is taken in Long so the size check cannot overflow for large grids before it
        // is narrowed with toInt.
        val cellCount = nrows.toLong() * ncols.toLong()
        val bytesPerCell = when (dataFormat) {
            8    -> 4
            else -> 2
        }
        if (fileBytes.size.toLong() < dataOffset.toLong() + cellCount * bytesPerCell) {
            throw Exception("파일 데이터 크기가 헤더 정보와 일치하지 않습니다.")
        }
        val cells = cellCount.toInt()
        val dataBytes = fileBytes.copyOfRange(dataOffset, fileBytes.size)

        // 3) 그리드 로드 (2: int16, 8: float32)
        val tmp = FloatArray(cells)
        when (dataFormat) {
            2 -> {
                val sb = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                if (sb.remaining() < cells) throw Exception("int16 데이터 크기가 헤더의 nrows*ncols와 일치하지 않습니다.")
                // Each int16 cell is read by absolute index from the start of the body and widened
                // to float; the multiplier is applied later.
                for (i in 0 until cells) tmp[i] = sb.get(i).toFloat()
            }
            8 -> {
                val fb = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                if (fb.remaining() < cells) throw Exception("float 데이터 크기가 헤더의 nrows*ncols와 일치하지 않습니다.")
                fb.get(tmp)
            }
            else -> throw NotImplementedError("지원하지 않는 데이터 포맷입니다 (0x8D=$dataFormat).")
        }

        // 4) 스케일 적용 (유한하고 0이 아닐 때만, 아니면 1.0)
        val scale = if (!multiplier.isInfinite() && !multiplier.isNaN() && multiplier != 0.0) multiplier else 1.0
        val g = FloatArray(cells)
        // For example, with multiplier 0.01 a raw int16 value of 1234 is stored as 12.34.
        for (i in 0 until cells) g[i] = (tmp[i] * scale).toFloat()
        grid = g
    }

    /**
     * (lat, lon) 지오이드 고도 반환 (bilinear 보간). 범위 밖이면 null.
     */
    fun geoidAt(lat: Double, lon: Double): Double? {
        val g = grid ?: return null
        // Both bounds are inclusive, so points exactly on the edges are accepted.
        if (lat !in ymin..ymax || lon !in xmin..xmax) return null

        val x = (lon - xmin) / dx
        // Rows are counted down from ymax. With ymax=40, dy=0.5 and lat=39.1, y=1.8, giving by=1
        // and v=0.8; with xmin=120, dx=0.5 and lon=121.2, x=2.4, giving bx=2 and u=0.4.
        val y = (ymax - lat) / dy

        var bx = floor(x).toInt()
        var by = floor(y).toInt()

        // 범위 내 보장: bi ∈ [0, n-2]
        bx = bx.coerceIn(0, ncols - 2)
        by = by.coerceIn(0, nrows - 2)

        val u = x - bx
        val v = y - by

        // 이제 2x2 블록을 항상 접근
        val i00 = by * ncols + bx
        val i10 = by * ncols + (bx + 1)
        val i01 = (by + 1) * ncols + bx
        val i11 = (by + 1) * ncols + (bx + 1)

        val v00 = g[i00].toDouble()
        val v10 = g[i10].toDouble()
        val v01 = g[i01].toDouble()
        val v11 = g[i11].toDouble()

        // The code interpolates along x within each row, then blends the two rows by v.
        val v0 = v00 * (1 - u) + v10 * u
        val v1 = v01 * (1 - u) + v11 * u
        return (1 - v) * v0 + v1 * v
    }
}
