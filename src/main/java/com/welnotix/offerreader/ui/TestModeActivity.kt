/*
 * Builds a screen in code for trying the offer-reading pipeline on still images: one picked from
 * the gallery, one bundled under the test_offers asset folder, or the whole bundled .jpg batch.
 * Each single run decodes the bitmap on the IO dispatcher and shows it. It then passes the bitmap
 * to OfferProcessingPipeline.processBitmap on the Default dispatcher and writes a summary, the
 * offer as JSON and the raw OCR text into three text boxes. A batch run writes one line per image
 * and a validated count into the summary box only. All work runs in lifecycleScope, so it stops
 * with the activity.
 */
package com.welnotix.offerreader.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.GsonBuilder
import com.welnotix.offerreader.engine.AnalyzedOfferEvent
import com.welnotix.offerreader.engine.OfferProcessingPipeline
import com.welnotix.offerreader.overlay.FloatingOverlayService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TestModeActivity : AppCompatActivity() {

    /**
     * Pretty printing and serializeNulls make every offer field appear in the JSON box, with
     * unextracted ones shown as null instead of being dropped.
     */
    private val gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()

    /**
     * These views are assigned in onCreate before setContentView. The run methods write to them,
     * so those methods must only run after onCreate, which the button listeners ensure.
     */
    private lateinit var ivPreview: ImageView
    private lateinit var tvSummary: TextView
    private lateinit var tvJson: TextView
    private lateinit var tvRawOcr: TextView

    /**
     * Holds the event from the most recent single-image run, or null when the pipeline recognized
     * nothing; the batch run does not change it.
     */
    private var lastEvent: AnalyzedOfferEvent? = null

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. A cancelled pick delivers a null uri, which is ignored.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) runOcrOnUri(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists, so the pipeline is initialized before any button can start
        // processing.
        OfferProcessingPipeline.initialize(this)

        val scroll = ScrollView(this).apply { setBackgroundColor(Color.parseColor("#0B1220")) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(16), dp(14), dp(28))
        }
        scroll.addView(root)

        val title = TextView(this).apply {
            text = "Modo de Testes — OCR Local (ML Kit)"
            textSize = 18f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(Color.parseColor("#38BDF8"))
        }
        root.addView(title)

        val btnPick = Button(this).apply {
            text = "Carregar Imagem da Galeria"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#0284C7"))
            setOnClickListener { pickImageLauncher.launch("image/*") }
        }
        root.addView(btnPick)

        val btnRunAll = Button(this).apply {
            text = "Executar Lote Completo (11 Imagens Uber)"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#16A34A"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
            setOnClickListener { runAllBundledAssets() }
        }
        root.addView(btnRunAll)

        val demoBtn = Button(this).apply {
            text = "Pré-visualizar Último Resultado na Janela Flutuante"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#475569"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
            setOnClickListener {
                // Without the draw-over-other-apps permission only a toast is shown; the service
                // is started only when the permission is granted.
                if (!Settings.canDrawOverlays(this@TestModeActivity)) {
                    Toast.makeText(
                        this@TestModeActivity,
                        "Conceda permissão de overlay na tela principal.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    FloatingOverlayService.start(this@TestModeActivity)
                }
            }
        }
        root.addView(demoBtn)

        // Botões de teste rápido para assets.
        val bundledAssets = (assets.list("test_offers") ?: emptyArray()).filter {
            it.endsWith(".jpg", true) || it.endsWith(".png", true)
        }.sorted()

        val listLabel = TextView(this).apply {
            text = "Galeria de Casos de Teste (" + bundledAssets.size + " imagens):"
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
            setPadding(0, dp(14), 0, dp(6))
        }
        root.addView(listLabel)

        bundledAssets.forEach { asset ->
            val btn = Button(this).apply {
                text = "Testar: $asset"
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#1E293B"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4) }
                setOnClickListener { runOcrOnAsset(asset) }
            }
            root.addView(btn)
        }

        ivPreview = ImageView(this).apply {
            adjustViewBounds = true
            maxHeight = dp(320)
            setPadding(0, dp(12), 0, dp(12))
        }
        root.addView(ivPreview)

        tvSummary = createBoxText("Selecione uma imagem para executar o leitor OCR.")
        tvJson = createBoxText("")
        tvRawOcr = createBoxText("")

        root.addView(sectionLabel("Resultado da Interpretação e Cálculo"))
        root.addView(tvSummary)
        root.addView(sectionLabel("JSON Padronizado Extraído (Seção 5)"))
        root.addView(tvJson)
        root.addView(sectionLabel("Texto Bruto Reconhecido pelo OCR"))
        root.addView(tvRawOcr)

        setContentView(scroll)
    }

    private fun runOcrOnAsset(fileName: String) {
        lifecycleScope.launch {
            // decodeStream returns null for data it cannot decode, which the null check below
            // handles. The use block closes the asset stream even if decoding throws.
            val bmp: Bitmap? = withContext(Dispatchers.IO) {
                assets.open("test_offers/$fileName").use { BitmapFactory.decodeStream(it) }
            }
            if (bmp == null) {
                Toast.makeText(this@TestModeActivity, "Falha ao abrir $fileName", Toast.LENGTH_SHORT).show()
                return@launch
            }
            ivPreview.setImageBitmap(bmp)
            executePipelineOnBitmap(fileName, bmp)
        }
    }

    private fun runOcrOnUri(uri: Uri) {
        lifecycleScope.launch {
            val bmp: Bitmap? = withContext(Dispatchers.IO) {
                // openInputStream may return null, and then the whole expression is null and
                // handled like a failed decode.
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }
            if (bmp == null) {
                Toast.makeText(this@TestModeActivity, "Não foi possível ler a imagem.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            ivPreview.setImageBitmap(bmp)
            // Falls back to the label "galeria" when the uri has no last path segment.
            executePipelineOnBitmap(uri.lastPathSegment ?: "galeria", bmp)
        }
    }

    private suspend fun executePipelineOnBitmap(label: String, bmp: Bitmap) {
        // Shown at once, before processing, and later replaced by either the result or the
        // not-recognized message.
        tvSummary.text = "Processando $label via Google ML Kit (local)..."
        // Processing runs on the Default dispatcher. The rest of the method resumes on the main
        // thread, where it is allowed to update views.
        val event = withContext(Dispatchers.Default) {
            OfferProcessingPipeline.processBitmap(
                applicationContext,
                bmp,
                null,
                emptyList(),
                false
            )
        }
        lastEvent = event

        // On a null event, the JSON and OCR boxes are reset so they do not keep results from the
        // previous image.
        if (event == null) {
            tvSummary.text = "Nenhuma oferta de corrida reconhecida em $label."
            tvJson.text = "{}"
            tvRawOcr.text = ""
            return
        }

        val offer = event.readResult.offer
        val meta = event.readResult.metadata
        val profit = event.profitability

        val sb = StringBuilder()
        sb.appendLine("Caso: $label")
        sb.appendLine("Plataforma: ${offer.platform} | Modelo: ${meta.screenModelId}")
        // Confidence is treated as a fraction: for example, 0.876 becomes 87.6 and toInt truncates
        // it to 87%. A null checksum prints N/A.
        sb.appendLine("Status: ${offer.status} | Confiança: ${(offer.confidence * 100).toInt()}% | Checksum Est/km: ${meta.checksumPassed ?: "N/A"}")
        // Null money fields print as 0.00. String.format uses the default locale, so the decimal
        // separator follows the device language.
        sb.appendLine("Valor: R$ ${"%.2f".format(profit.offerValue ?: 0.0)}")
        sb.appendLine("Distância total: ${"%.1f".format(profit.operationalDistanceKm ?: 0.0)} km | Tempo total: ${profit.totalTimeMinutes ?: 0} min")
        sb.appendLine("Custo estimado: R$ ${"%.2f".format(profit.totalEstimatedCost ?: 0.0)}")
        sb.appendLine("Lucro estimado: R$ ${"%.2f".format(profit.estimatedProfit ?: 0.0)}")
        sb.appendLine("Ganho/km: R$ ${"%.2f".format(profit.netEarningsPerKm ?: 0.0)} | Ganho/hora: R$ ${"%.2f".format(profit.netEarningsPerHour ?: 0.0)}")
        sb.appendLine("CLASSIFICAÇÃO: ${profit.classification}")
        if (meta.validationWarnings.isNotEmpty()) {
            sb.append("Avisos: ${meta.validationWarnings.joinToString(" ; ")}")
        }
        tvSummary.text = sb.toString()
        // Only the offer object is serialized, so the profitability figures appear only in the
        // summary above.
        tvJson.text = gson.toJson(offer)
        tvRawOcr.text = event.rawOcrText ?: ""
    }

    private fun runAllBundledAssets() {
        lifecycleScope.launch {
            // Unlike the per-asset buttons, the batch takes only .jpg files, so bundled .png
            // images are left out.
            val names = (assets.list("test_offers") ?: emptyArray())
                .filter { it.endsWith(".jpg", true) }
                .sorted()

            val sb = StringBuilder()
            sb.appendLine("Executando lote (${names.size} imagens):\n")
            var success = 0
            for (name in names) {
                val bmp = withContext(Dispatchers.IO) {
                    assets.open("test_offers/$name").use { BitmapFactory.decodeStream(it) }
                } ?: continue

                val event = withContext(Dispatchers.Default) {
                    OfferProcessingPipeline.processBitmap(applicationContext, bmp, deduplicate = false)
                }
                // Batch bitmaps are never shown, so each one is recycled right after processing to
                // free its pixels before the next image is decoded.
                bmp.recycle()

                // An image counts as a success only when an event exists and its offer status
                // equals "validated" exactly.
                if (event != null && event.readResult.offer.status == "validated") success++
                val screen = event?.readResult?.metadata?.screenModelId ?: "FALHA"
                val value = event?.readResult?.offer?.offerValue
                val conf = event?.readResult?.offer?.confidence
                val klass = event?.profitability?.classification
                sb.appendLine("$name -> $screen | R$ $value | conf=$conf | $klass")
            }
            sb.appendLine("\nValidados com sucesso: $success / ${names.size}")
            // The summary is written once after the loop, so nothing appears until every image has
            // been processed.
            tvSummary.text = sb.toString()
        }
    }

    private fun sectionLabel(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTypeface(Typeface.DEFAULT_BOLD)
        setTextColor(Color.parseColor("#93C5FD"))
        setPadding(0, dp(12), 0, dp(4))
    }

    private fun createBoxText(content: String): TextView = TextView(this).apply {
        text = content
        textSize = 12f
        setTextColor(Color.parseColor("#E2E8F0"))
        setBackgroundColor(Color.parseColor("#111C33"))
        setPadding(dp(10), dp(10), dp(10), dp(10))
    }

    /**
     * Scales by screen density and truncates: for example, at density 2.75, dp(14) gives 38.5,
     * which becomes 38 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
